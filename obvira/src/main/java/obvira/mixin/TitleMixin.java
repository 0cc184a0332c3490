package obvira.mixin;

import obvira.Rooms;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Головне меню готове: {@link Rooms#title} заходить у світ кімнати.
 * Цілі — за мапованою назвою (Forge, NeoForge) і проміжною (Fabric); якої немає, ту пропускаємо.
 */
@Pseudo
@Mixin(targets = {"net.minecraft.client.gui.screens.TitleScreen", "net.minecraft.class_442"})
public abstract class TitleMixin {

    // Screen.init(): мапована, проміжна і SRG-назва.
    @Inject(method = {"init", "method_25426", "m_7856_"}, at = @At("TAIL"))
    private void obvira$title(CallbackInfo info) { Rooms.title(this); }
}
