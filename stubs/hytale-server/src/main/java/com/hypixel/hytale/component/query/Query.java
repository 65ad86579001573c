// Stand-in for the Hytale server: which entities a system is run for.
package com.hypixel.hytale.component.query;

public interface Query<ECS> {
}
