package org.lanrera.entitytickrust.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.lanrera.entitytickrust.EntityTickController;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Миксин на net.minecraft.world.entity.Mob.tick()
 * <p>
 * HEAD-инъекция на сервере отменяет тик, если контроллер его не разрешает.
 */
@Mixin(Mob.class) // EntityMixin.java — применяется на Mob
public abstract class EntityMixin {

    @Inject(
            method = "tick",
            at = @At("HEAD"),
            cancellable = true
    )
    private void etrust$gateTick(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        Level level = self.m_9236_();

        // на клиенте сущности не трогаем
        if (level.f_46443_) {
            return;
        }

        if (!EntityTickController.isTickAllowed(self)) {
            ci.cancel();
            return;
        }

        EntityTickController.onEntityTickAllowed(self);
    }
}
