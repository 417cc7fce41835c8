// Stand-in for GeckoLib's render data key.
package com.geckolib.constant.dataticket;

public record DataTicket<D>(String id, Class<D> dataType) {
    public static <D> DataTicket<D> create(String id, Class<D> dataType) {
        return new DataTicket<>(id, dataType);
    }
}
