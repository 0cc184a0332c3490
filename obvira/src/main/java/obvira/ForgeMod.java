package obvira;

import net.minecraftforge.fml.common.Mod;

/**
 * Маркер, щоб Forge визнав jar модом. Уся робота — у {@link Rooms}.
 */
@Mod("obvira")
public final class ForgeMod {}
