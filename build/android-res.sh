#!/usr/bin/env bash
# Called by the pom (generate-sources). Args: basedir, build dir.
# 1) explode the AARs copied by dependency:copy-dependencies into target/aars/<name>/
# 2) put every classes.jar (+ libs/*.jar) into target/classes, so javac, kotlinc and surefire all see them
# 3) aapt: app res + all AAR res -> target/resources.ap_ and R.java for app + every library package
# 4) write com/android/tools/test_config.properties for Robolectric
set -euo pipefail
base=$1; out=$2
aars=$out/aars; classes=$out/classes; gen=$out/generated-sources/r
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

mkdir -p "$classes" "$gen"
res_args=(); pkgs=()
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qq -o "$j" -d "$classes"
  done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax -> aapt v1: <id name=x/> tags; format= on redeclared android: attrs;
    # android:lStar (API 31) is unknown to the API-29 framework-res: same R field name, app attr
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  # an R class only for libraries that use one (empty R.txt = no R references in classes.jar)
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$classes/module-info.class" "$classes/META-INF/versions"   # keep javac non-modular
rm -rf "$gen" "$out/R.txt" "$out/resources.ap_"; mkdir -p "$gen"
# aapt v1 checks public.xml before it creates @+id ids from layouts: declare every pinned id as a value
pub=$base/src/main/res/values/public.xml; ids=$out/res-pinned-ids/values
rm -rf "$out/res-pinned-ids"; mkdir -p "$ids"
{ echo '<resources>'; [ -f "$pub" ] && sed -n 's#.*<public type="id" name="\([^"]*\)".*#<item type="id" name="\1"/>#p' "$pub"; echo '</resources>'; } > "$ids/pinned_ids.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ ! -d "$base/src/main/assets" ] || assets=(-A "$base/src/main/assets")
echo "aapt: $(( ${#res_args[@]} / 2 )) AAR res dirs, R for ${#pkgs[@]} library packages"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$out/res-pinned-ids" "${res_args[@]}" \
  "${assets[@]}" \
  -I "$FW" \
  -m -J "$gen" --extra-packages "$extra" \
  --output-text-symbols "$out" \
  -F "$out/resources.ap_"
# R.java committed under src/main/java wins (e.g. com.android.waling, androidx.recyclerview): drop aapt's copy
( cd "$gen" && for r in $(find . -name R.java); do
    if [ -f "$base/src/main/java/$r" ]; then rm "$r"; echo "using committed src/main/java/${r#./}"; fi; done )
# fail when a committed R.java disagrees with the ids aapt assigned (R.txt lines: "int <type> <name> 0x7f..")
for r in $(find "$base/src/main/java" -name R.java); do
  awk 'function num(s,  i,n) { if (s !~ /^0x/) return s+0; n=0
         for (i=3; i<=length(s); i++) n = n*16 + index("0123456789abcdef", tolower(substr(s,i,1))) - 1; return n }
       FNR==NR { if ($1=="int" && $2!="styleable") want[$2" "$3]=num($4); next }
       / class [a-z]+ *\{/ { t=$0; sub(/.* class /,"",t); sub(/ *\{.*/,"",t) }
       /static int [A-Za-z0-9_]+ *=/ { n=$0; sub(/.*static int /,"",n); v=n; sub(/ *=.*/,"",n); sub(/.*= */,"",v); sub(/ *;.*/,"",v)
         if ((t" "n) in want && num(v)!=want[t" "n]) { bad++; if (bad<4) ex=ex" "t"/"n } }
       END { if (bad) { printf "ERROR: %s: %d ids differ from aapt (e.g.%s)\n", FILENAME, bad, ex; exit 1 } }' "$out/R.txt" "$r"
done
# Robolectric reads this from the test class path (as AGP's includeAndroidResources would write it)
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
PROPS
