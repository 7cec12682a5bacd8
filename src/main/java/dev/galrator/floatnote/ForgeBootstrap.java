/*
 * Forge entry point for the floatnote mod, which passes the mod bus group to ForgeClientHooks only
 * on the physical client.
 */
package dev.galrator.floatnote;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("floatnote")
public final class ForgeBootstrap {
    public ForgeBootstrap(FMLJavaModLoadingContext context){
        if(FMLEnvironment.dist == Dist.CLIENT) ForgeClientHooks.initialize(context.getModBusGroup());
    }
}
