// Stand-in for the Hytale server: a piece of data that an entity of a store holds.
package com.hypixel.hytale.component;

public interface Component<ECS> {
}
