// Stand-in for the Hytale server: where systems queue store changes; this plugin queues none.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
}
