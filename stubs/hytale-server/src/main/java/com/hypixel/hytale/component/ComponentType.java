// Stand-in for the Hytale server: the key under which a store keeps one kind of component.
package com.hypixel.hytale.component;

public class ComponentType<ECS, T extends Component<ECS>> {
}
