package com.pelviza.xstudio.app.utils;

import com.pelviza.xbee.Route;
import com.pelviza.xctung.network.core.model.Connection;

import java.util.List;

/**
 * Helpers for a list of connections whose two ends may be stored in either order. Addresses are
 * always compared ignoring case.
 */
public class ConnectionUtils {
    /**
     * Function to get if a connection is an outgoing connection in context of a specific node.
     *
     * @param connection the connection to check.
     * @param address address of the node to check.
     * @return A boolean
     */
    public static boolean isOutgoingConnection(Connection connection, String address) {
        // The node counts as having an outgoing link when it is the source and the
        // source-to-destination LQI is not -9999, or when it is the destination and the
        // destination-to-source LQI is not -9999.
        return (connection.getSourceAddress().equalsIgnoreCase(address)
                && connection.getLQISourceDestinationValue() != -9999)
                || (connection.getDestinationAddress().equalsIgnoreCase(address)
                && connection.getLQIDestinationSourceValue() != -9999);
    }

    /**
     * Function to check if there is any outgoing connection in context of a specific node
     *
     * @param connections the list of connections to check.
     * @param address address of the node to check.
     * @return A boolean
     */
    public static boolean hasOutgoingConnections(List<Connection> connections, String address) {
        // False for an empty list.
        return connections.stream().anyMatch(
                connection -> isOutgoingConnection(connection, address));
    }

    /**
     * Function to check if the connections are inverted between them.
     *
     * @return A boolean
     */
    public static boolean areInvertedConnections(Connection connection1, Connection connection2) {
        // Only the addresses are compared, crosswise; LQI and status values play no part.
        return connection1.getSourceAddress().equalsIgnoreCase(connection2.getDestinationAddress())
                && connection1.getDestinationAddress().equalsIgnoreCase(
                connection2.getSourceAddress());
    }

    /**
     * Function to get an existing connection between two addresses, in either direction.
     *
     * @return Connection, or null if none exists.
     */
    public static Connection getExistingConnection(String newSourceAddress, String newDestAddress,
                                                   List<Connection> connections) {
        // Direction is ignored, so A to B and B to A both match the pair. If several entries
        // match, any one of them may be returned.
        return connections.stream().filter(
                connection ->
                        (connection.getSourceAddress().equalsIgnoreCase(newSourceAddress)
                                && connection.getDestinationAddress().equalsIgnoreCase(
                                newDestAddress))
                                || (connection.getSourceAddress().equalsIgnoreCase(newDestAddress)
                                && connection.getDestinationAddress().equalsIgnoreCase(
                                newSourceAddress))).findAny().orElse(null);
    }


    /**
     * Check if a connection is contained on a list of connections.
     *
     * @return A boolean
     */
    public static boolean isConnectionContained(String newSourceAddress, String newDestAddress,
                                                List<Connection> connections) {
        return connections.stream().anyMatch(
                connection ->
                        (connection.getSourceAddress().equalsIgnoreCase(newSourceAddress)
                                && connection.getDestinationAddress().equalsIgnoreCase(
                                newDestAddress))
                                || (connection.getSourceAddress().equalsIgnoreCase(newDestAddress)
                                && connection.getDestinationAddress().equalsIgnoreCase(
                                newSourceAddress)));
    }

    /**
     * Update connection in the list.
     *
     * @return true if an existing connection was updated, false if the connection was added.
     */
    public static boolean updateConnection(Connection newConnection, List<Connection> connections) {
        // The lookup ignores direction, so the stored connection may run opposite to the new one.
        // Its fields must then be swapped below.
        Connection connection = getExistingConnection(newConnection.getSourceAddress(),
                newConnection.getDestinationAddress(), connections);

        boolean updated = true;
        if (connection == null) {
            // With no match, the new object itself goes into the list, so later updates change
            // that instance.
            connections.add(newConnection);
            updated = false;
        } else if (areInvertedConnections(newConnection, connection)) {
            // The stored connection runs the other way, so each value goes to the opposite field.
            // For example, stored A to B and new B to A with a source-destination LQI of 200 puts
            // 200 in the stored destination-source LQI.
            if (newConnection.getLQISourceDestinationValue()
                    != -9999) {
                connection.setLQIDestinationSource(newConnection.getLQISourceDestinationValue());
            }
            if (newConnection.getLQIDestinationSourceValue()
                    != -9999) {
                connection.setLQISourceDestination(newConnection.getLQIDestinationSourceValue());
            }
            if (newConnection.getStatusSourceDestination()
                    != Route.RouteStatus.UNKNOWN) {
                connection.setStatusDestinationSource(newConnection.getStatusSourceDestination());
            }
            if (newConnection.getStatusDestinationSource()
                    != Route.RouteStatus.UNKNOWN) {
                connection.setStatusSourceDestination(newConnection.getStatusDestinationSource());
            }
        } else {
            // Same direction, so fields map one to one. In both branches an LQI of -9999 or an
            // UNKNOWN status is skipped, keeping earlier values.
            if (newConnection.getLQISourceDestinationValue()
                    != -9999) {
                connection.setLQISourceDestination(newConnection.getLQISourceDestinationValue());
            }
            if (newConnection.getLQIDestinationSourceValue()
                    != -9999) {
                connection.setLQIDestinationSource(newConnection.getLQIDestinationSourceValue());
            }
            if (newConnection.getStatusSourceDestination()
                    != Route.RouteStatus.UNKNOWN) {
                connection.setStatusSourceDestination(newConnection.getStatusSourceDestination());
            }
            if (newConnection.getStatusDestinationSource()
                    != Route.RouteStatus.UNKNOWN) {
                connection.setStatusDestinationSource(newConnection.getStatusDestinationSource());
            }
        }
        return updated;
    }
}
