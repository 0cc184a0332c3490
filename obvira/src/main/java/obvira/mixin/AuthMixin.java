package obvira.mixin;

import obvira.Rooms;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Перевірка акаунтів сервером світу: для кімнати з офлайн-ніками {@link Rooms#authentication} її вимикає. */
@Mixin(targets = "net.minecraft.server.MinecraftServer")
public abstract class AuthMixin {

    // usesAuthentication(): мапована, проміжна і SRG-назва.
    @Inject(method = {"usesAuthentication", "method_3828", "m_129797_"}, at = @At("HEAD"), cancellable = true)
    private void obvira$authentication(CallbackInfoReturnable<Boolean> info) {
        if (!Rooms.authentication()) info.setReturnValue(false);
    }
}
