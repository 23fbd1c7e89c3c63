/*
 * On every Bullet physics tick, stores the controller's current step position as the previous one,
 * reads the character's new position and counts the controller's unsteppedTime down by the
 * timestep.
 */
package talveno.minecraft.terrain3d;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.PhysicsTickListener;

class StepTickListener implements PhysicsTickListener {
    final PlayerController controller;

    StepTickListener(final PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public void prePhysicsTick(PhysicsSpace space, float timeStep) {
    }

    @Override
    public void physicsTick(PhysicsSpace space, float timeStep) {
        // Skips ticks that run before the character exists.
        if(controller.player == null) {
            return;
        }
        controller.previousStepLocation.set(controller.currentStepLocation);
        controller.player.getCharacter().getPhysicsLocation(controller.currentStepLocation);
        controller.unsteppedTime -= timeStep;
    }
}
