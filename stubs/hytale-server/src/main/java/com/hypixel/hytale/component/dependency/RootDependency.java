// Stand-in for the Hytale server: orders a system after the others; the stand-in runs systems in registration order.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<ECS> implements Dependency<ECS> {
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>()); }
}
