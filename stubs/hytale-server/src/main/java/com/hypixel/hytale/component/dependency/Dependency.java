// Stand-in for the Hytale server: an ordering constraint between systems.
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS> {
}
