/*
 * Carries one server's resource detail as immutable values. ResourceDetailState bundles the health
 * text, the freshness and the CPU, memory and disk parts, and the CPU and memory parts each keep
 * their own top-process list.
 */
package app.healing

/**
 * CPU, memory and disk detail of one server; sizes are display text as the bridge sends them.
 */
data class ResourceDetailState(
    val serverName: String,
    val health: String,
    val cpu: CpuDetailState,
    val memory: MemoryDetailState,
    val disk: DiskDetailState,
    val freshness: FreshnessState,
)

data class CpuDetailState(
    val cores: Int,
    val loadAverage: String,
    val topProcesses: List<ProcessStatState>,
)

data class MemoryDetailState(
    val totalMemory: String,
    val usedMemory: String,
    val availableMemory: String,
    val cacheMemory: String,
    val totalSwap: String,
    val usedSwap: String,
    val topProcesses: List<ProcessStatState>,
)
