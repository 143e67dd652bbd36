/*
 * Builds endpoint URLs from a scheme, a host, a port and the "/waling" prefix. The host, port and
 * scheme are read from JVM system properties and fall back to built-in defaults when unset. Each
 * nested object adds its own service prefix and endpoint name. The chat object builds on the chat
 * host base, and every other object builds on the main server base. The getters join the strings
 * again on every access, but the property values are read only once, when the companion object is
 * initialized.
 */
package com.android.waling.common

class HttpConstants {
    companion object WALING {
        /**
         * The property is read only when the companion initializes, so setting it later has no
         * effect on the URLs.
         */
        private val DOMAIN: String = System.getProperty("waling.host", "203.0.113.10")

        private var PORT: String = System.getProperty("waling.port", "443")

        private var WALING_SERVER_PATH_PREFIX: String = "/waling"

        private val CHAT_DOMAIN: String = System.getProperty("waling.chat.host", "203.0.113.10")
        private var CHAT_PORT: String = System.getProperty("waling.chat.port", "443")

        // Logins and bearer tokens travel on these paths, so they are sent over TLS.
        private val SCHEME: String = System.getProperty("waling.scheme", "https")

        private val serverPath: String
            get() = "$SCHEME://$DOMAIN:$PORT$WALING_SERVER_PATH_PREFIX"

        private val chatServerPath: String
            get() = "$SCHEME://$CHAT_DOMAIN:$CHAT_PORT$WALING_SERVER_PATH_PREFIX"

        object AUTH {
            private var AUTH_SERVER_PREFIX: String = "/auth"
            private var LOGIN: String = "/login"

            /**
             * With the defaults, this resolves to the server base followed by "/auth/login".
             */
            val loginPath: String
                get() = WALING.serverPath + AUTH_SERVER_PREFIX + LOGIN
        }

        object FILE {
            private var FILE_SERVER_PREFIX: String = "/file"
            private var UPLOAD: String  = "/upload"
            private var DOWNLOAD: String = "/download"

            val uploadPath: String
                get() = WALING.serverPath + FILE_SERVER_PREFIX + UPLOAD

            val downloadPath: String
                get() = WALING.serverPath + FILE_SERVER_PREFIX + DOWNLOAD
        }

        object CHAT {
            private var CHAT_SERVER_PREFIX: String = "/chat"
            private var HISTORY: String = "/history"

            /**
             * This is the only group built on chatServerPath, so chat can point at a separate host
             * and port from the other endpoints.
             */
            val path: String
                get() = WALING.chatServerPath + CHAT_SERVER_PREFIX

            val historyPath: String
                get() = WALING.chatServerPath + CHAT_SERVER_PREFIX + HISTORY
        }

        object ROLE {
            private var ROLE_SERVER_PREFIX: String = "/role"

            private var CREATE: String = "/create"
            private var GET: String = "/get"
            private var UPDATE: String = "/update"
            private var LIST: String = "/get-list"
            private var DELETE: String = "/delete"

            val createPath: String
                get() = WALING.serverPath + ROLE_SERVER_PREFIX + CREATE

            val getPath: String
                get() = WALING.serverPath + ROLE_SERVER_PREFIX + GET

            val updatePath: String
                get() = WALING.serverPath + ROLE_SERVER_PREFIX + UPDATE

            /**
             * The list endpoint's segment is "/get-list", not "/list".
             */
            val listPath: String
                get() = WALING.serverPath + ROLE_SERVER_PREFIX + LIST

            val deletePath: String
                get() = WALING.serverPath + ROLE_SERVER_PREFIX + DELETE
        }

        object CLIENT {
            private var CLIENT_SERVER_PREFIX: String = "/client"
            private var GET_NEWEST_VERSION: String = "/get-newest-version"

            val getNewestVersionPath: String
                get() = WALING.serverPath + CLIENT_SERVER_PREFIX + GET_NEWEST_VERSION
        }
    }
}
