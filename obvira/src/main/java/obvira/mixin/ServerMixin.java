package obvira.mixin;

import obvira.Rooms;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Інтегрований сервер світу: стежимо за ним ({@link Rooms#server}) і помічаємо вже відкритий. */
@Pseudo
@Mixin(targets = {"net.minecraft.client.server.IntegratedServer", "net.minecraft.class_1132"})
public abstract class ServerMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void obvira$server(CallbackInfo info) { Rooms.server(this); }

    // publishServer: мапована, проміжна і SRG-назва. Відкрив гравець сам чи ми — далі не чіпаємо.
    @Inject(method = {"publishServer", "method_3763", "m_7386_"}, at = @At("RETURN"))
    private void obvira$published(CallbackInfoReturnable<Boolean> info) {
        if (Boolean.TRUE.equals(info.getReturnValue())) Rooms.publishing(this);
    }
}
