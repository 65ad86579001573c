// Stand-in for the Hytale server: a reference to one entity of a store.
package com.hypixel.hytale.component;

public class Ref<ECS> {
    private final Store<ECS> store;

    public Ref(Store<ECS> store) { this.store = store; }

    public Store<ECS> getStore() { return store; }
}
