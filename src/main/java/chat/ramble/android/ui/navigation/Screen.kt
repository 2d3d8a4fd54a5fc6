/*
 * Defines every navigation route as a sealed hierarchy. Each object's constructor string is the
 * route pattern with placeholders, and its helper builds a concrete route to pass to navigate.
 * Path segments and query parameters are joined by hand: most free-text values go through
 * Uri.encode, while protocols are written by their enum constant name. Builders whose arguments
 * are all optional leave out the query separator entirely when none are given.
 */
package chat.ramble.android.ui.navigation

import android.net.Uri
import chat.ramble.domain.model.NodeProtocol
import chat.ramble.domain.model.UnknownRepeaterRef

sealed class Screen(val route: String) {
    object Main : Screen("main")

    /**
     * The pattern declares all five query parameters, but the builders emit only the ones they
     * need.
     */
    object Chat : Screen("chat?channelId={channelId}&dmContactId={dmContactId}&autoTraceroute={autoTraceroute}&autoTracerouteHop={autoTracerouteHop}&autoPing={autoPing}") {
        fun channelRoute(channelId: String) = "chat?channelId=${Uri.encode(channelId)}"
        fun dmRoute(
            contactId: String,
            autoTraceroute: Boolean = false,
            autoPing: Boolean = false,
            autoTracerouteHop: Int = 7,
        ): String {
            // For contactId "a b" with autoTraceroute true and autoPing false, the result is
            // chat?dmContactId=a%20b&autoTraceroute=true&autoTracerouteHop=7. The hop count is
            // written only alongside autoTraceroute.
            val base = "chat?dmContactId=${Uri.encode(contactId)}"
            val extras = buildString {
                if (autoTraceroute) {
                    append("&autoTraceroute=true&autoTracerouteHop=$autoTracerouteHop")
                }
                if (autoPing) append("&autoPing=true")
            }
            return base + extras
        }
    }

    object NodeSettings : Screen("nodeSettings/{nodeId}?focus={focus}") {
        fun createRoute(nodeId: String, focus: String? = null): String {
            // A null focus adds nothing, so the route is just nodeSettings/<nodeId>.
            val encodedFocus = focus?.let { "?focus=" + Uri.encode(it) } ?: ""
            return "nodeSettings/$nodeId$encodedFocus"
        }
    }

    object AddNode : Screen("addNode?networkId={networkId}&protocol={protocol}") {
        fun createRoute(networkId: String? = null, protocol: NodeProtocol? = null): String {
            // listOfNotNull drops absent values. Passing only a protocol gives
            // addNode?protocol=MESHTASTIC, and passing neither gives bare addNode.
            val params = listOfNotNull(
                networkId?.let { "networkId=" + Uri.encode(it) },
                protocol?.let { "protocol=${it.name}" },
            )
            return if (params.isEmpty()) "addNode" else "addNode?" + params.joinToString("&")
        }
    }

    object MessageDetail : Screen("messageDetail/{messageId}") {
        fun createRoute(messageId: String): String = "messageDetail/${Uri.encode(messageId)}"
    }

    object NetworkChannels : Screen("networkChannels/{networkId}") {
        fun createRoute(networkId: String): String =
            "networkChannels/${Uri.encode(networkId)}"
    }

    object ContactDetail :
        Screen("contactDetail/{contactId}?fromNodes={fromNodes}&autoTracerouteId={autoTracerouteId}") {
        fun createRoute(
            contactId: String,
            fromNodes: Boolean = false,
            autoTracerouteId: String? = null,
        ): String {
            // fromNodes is written only when true. With contactId c1 and fromNodes true, the route
            // is contactDetail/c1?fromNodes=true.
            val query = listOfNotNull(
                if (fromNodes) "fromNodes=true" else null,
                autoTracerouteId?.let { "autoTracerouteId=" + Uri.encode(it) },
            )
            return "contactDetail/${Uri.encode(contactId)}" + if (query.isEmpty()) "" else "?" + query.joinToString("&")
        }
    }

    object UnknownRepeater : Screen("unknownRepeater/{networkId}/{prefix}?autoTracerouteId={autoTracerouteId}") {
        /**
         * Both values are encoded, so a network id or prefix containing a slash stays a single
         * path segment.
         */
        fun createRoute(ref: UnknownRepeaterRef, autoTracerouteId: String? = null): String {
            val net = Uri.encode(ref.networkId)
            val prefix = Uri.encode(ref.prefix)
            val query = autoTracerouteId?.let { "?autoTracerouteId=" + Uri.encode(it) } ?: ""
            return "unknownRepeater/$net/$prefix$query"
        }
    }

    object ActivityDetail : Screen("activityDetail/{activityId}") {
        fun createRoute(activityId: String): String = "activityDetail/${Uri.encode(activityId)}"
    }

    object Networks : Screen("networks/{protocol}") {
        /**
         * The enum constant name is used unencoded as the path segment.
         */
        fun createRoute(protocol: NodeProtocol): String = "networks/${protocol.name}"
    }

    object Identities : Screen("identities?nodeId={nodeId}&protocol={protocol}") {
        fun createRoute(nodeId: String? = null, protocol: NodeProtocol? = null): String {
            // This uses the same optional-parameter scheme as AddNode, keyed by node id instead of
            // network id.
            val params = listOfNotNull(
                nodeId?.let { "nodeId=" + Uri.encode(it) },
                protocol?.let { "protocol=${it.name}" },
            )
            return if (params.isEmpty()) "identities" else "identities?" + params.joinToString("&")
        }
    }

    object IdentityEdit : Screen("identityEdit?identityId={identityId}&protocol={protocol}") {
        /**
         * protocol is always present, so the ? never dangles. identityId, when given, carries its
         * own trailing & to join onto it.
         */
        fun createRoute(
            identityId: String? = null,
            protocol: NodeProtocol = NodeProtocol.MESHTASTIC,
        ): String = "identityEdit?" +
            (identityId?.let { "identityId=" + Uri.encode(it) + "&" } ?: "") +
            "protocol=" + protocol.name
    }

    object MultiNode : Screen("multiNode?networkId={networkId}&deviceId={deviceId}") {
        fun createRoute(networkId: String? = null, deviceId: String? = null): String {
            // Either id may be given alone or both together. Giving none yields bare multiNode.
            val params = listOfNotNull(
                networkId?.let { "networkId=" + Uri.encode(it) },
                deviceId?.let { "deviceId=" + Uri.encode(it) },
            )
            return if (params.isEmpty()) "multiNode" else "multiNode?" + params.joinToString("&")
        }
    }

    /**
     * These fixed routes take no arguments, so callers navigate by route directly.
     */
    object NetworkMap : Screen("network-map")
    object Settings : Screen("settings")
}
