// Stand-in for the Hytale server: an entity store, each entity holding its components by type.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds each added entity's components in a concurrent map by type; getComponent on an unknown Ref
 * gives null.
 */
public class Store<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Component<ECS>>> entities = new ConcurrentHashMap<>();

    public Store(ECS externalData) { this.externalData = externalData; }

    public ECS getExternalData() { return externalData; }

    public Ref<ECS> addEntity() {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        entities.get(ref).put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Component<ECS>> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }
}
