/*
 * Finds a named service on the shared WebSocketConnection and, on first use, creates and registers
 * it. Names listed in SERVICE_FACTORIES get their own subclass; any other name gets a plain
 * BaseWebSocketService. A double-checked lookup under LOCK makes concurrent first calls for one
 * name create a single instance.
 */
package ws.services;

import util.map.MapUtil;

import control.Control;

import java.util.Map;
import java.util.function.Supplier;

import ws.WebSocketConnection;

public abstract class ServiceFactory {

    /**
     * A raw map from service name to Supplier; getService casts each value back to a Supplier.
     */
    public static final Map SERVICE_FACTORIES = MapUtil.mapOf(
            "agg-trade-data", (Supplier<BaseWebSocketService>) ServiceFactory::createAggTradeDataService,
            "hmds", (Supplier<BaseWebSocketService>) ServiceFactory::createHmdsService
    );

    public static final Object LOCK = new Object();

    public static BaseWebSocketService getService(final String name) {
        final WebSocketConnection connection = Control.getInstance().getWebSocketManager();
        BaseWebSocketService service = connection.getService(name);

        if (service == null) {
            synchronized (LOCK) {
                // Checked again inside the lock, because another thread may have registered the
                // service between the first check and acquiring LOCK.
                service = connection.getService(name);
                if (service == null) {
                    final Supplier<BaseWebSocketService> factory = (Supplier<BaseWebSocketService>) SERVICE_FACTORIES.get(name);
                    if (factory != null) {
                        service = factory.get();
                    } else {
                        service = new BaseWebSocketService(name);
                    }
                    connection.addService(service);
                }
            }
        }
        return service;
    }

    public static BaseWebSocketService createAggTradeDataService() {
        return new AggTradeDataService("agg-trade-data");
    }

    public static BaseWebSocketService createHmdsService() {
        return new SparkChartService("hmds");
    }
}
