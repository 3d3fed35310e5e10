// Stand-in for Forge's `InterModProcessEvent` (host): a mod reads the messages sent to it.
package net.minecraftforge.fml.event.lifecycle;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraftforge.fml.InterModComms;

public class InterModProcessEvent extends ParallelDispatchEvent {
    private final String modId;

    /** modId: the mod whose bus this event is posted on. */
    public InterModProcessEvent(String modId) {
        this.modId = modId;
    }

    public Stream<InterModComms.IMCMessage> getIMCStream() {
        return getIMCStream(method -> true);
    }

    public Stream<InterModComms.IMCMessage> getIMCStream(Predicate<String> methodFilter) {
        return InterModComms.getMessages(modId, methodFilter);
    }
}
