// Stand-in for the game's per-frame entity render state (plus GeckoLib's render data on it).
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import com.geckolib.constant.dataticket.DataTicket;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float shadowRadius;
    private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

    public <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        geckolibData.put(ticket, data);
    }
}
