// Stand-in host: Mixin's service bootstrap (IMixinServiceBootstrap). Mixin runs every bootstrap it
// finds through META-INF/services before choosing a service; this one names the stand-in host's
// service and refuses to boot unless MixinBoot prepared a launch, so a JVM that merely has Mixin on
// its classpath (unit tests, the dedicated server) is left alone.
package stubhost.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.ServiceInitialisationException;

public final class StandInMixinServiceBootstrap implements IMixinServiceBootstrap {

    public StandInMixinServiceBootstrap() {
    }

    @Override
    public String getName() {
        return StandInMixinService.NAME;
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
        if (!StandInMixinService.isPrepared()) {
            throw new ServiceInitialisationException(getName() + " is only used through stubhost.mixin.MixinBoot.start");
        }
    }
}
