package com.evvonia.cherrysip.media

import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 线程安全的覆盖式环形缓冲区：
 * - write：满时自动覆盖最旧数据
 * - read：数据不足时，等待足够数据到来后才返回；超时则返回当前已有的数据
 */
class CoroutineOverwriteRingBuffer(private val capacity: Int) {
    // 核心缓冲数组，使用 ByteArray 以支持高效的 System.arraycopy
    private val buffer: ByteArray = ByteArray(capacity)

    // 读写指针
    private var head = 0 // 读指针
    private var tail = 0 // 写指针

    // 当前存储的数据长度
    private var currentSize = 0

    // 线程同步锁
    private val mutex = Mutex()

    // 数据就绪通道，用于在数据写入时唤醒正在等待读取的协程
    // 容量为 CONFLATED，如果没有消费者，最新的唤醒信号会覆盖旧的，不会堆积
    private val dataAvailableSignal = Channel<Unit>(Channel.CONFLATED)

    /**
     * 获取当前可读字节数
     */
    fun getAvailableToRead(): Int = runBlocking {
        // runBlocking blocks the calling thread until the lock is free. Mutex is not reentrant, so
        // calling this from code that already holds the lock never returns.
        mutex.withLock {
            currentSize
        }
    }

    /**
     * 向缓冲区写入 PCM 字节流
     * @param source 输入的前端发送过来的数据, 方法结束时其 position 会被恢复
     * @return 写入字节数
     */
    suspend fun write(source: ByteBuffer): Int {
        val startPosition = source.position()
        var length = source.remaining()
        if (length == 0) {
            return 0
        }
        try {
            mutex.withLock {

                // 边缘情况：如果写入的数据量比整个缓冲区都大，只保留最新的部分
                if (length > capacity) {
                    // Keeps only the newest capacity bytes. With capacity 4 and 10 bytes
                    // remaining, reading starts at startPosition + 6.
                    source.position(startPosition + length - capacity)
                    length = capacity
                }

                // 计算空闲空间
                val freeSpace = capacity - currentSize

                // 如果没有足够空间，需要移动 head 指针（丢弃最旧的数据）
                if (length > freeSpace) {
                    // Drops the oldest bytes to make room. With capacity 8, currentSize 6 and
                    // length 5: freeSpace is 2, so 3 bytes are discarded and head moves 3 ahead.
                    val discard = length - freeSpace
                    head = (head + discard) % capacity
                    currentSize -= discard
                }

                // 分两段写入，处理环绕（Wrap around）
                // 情况 A: 不需要环绕，直接拷贝
                val firstCopyLen = capacity - tail
                if (length <= firstCopyLen) {
                    source.get(buffer, tail, length)
                } else {
                    // 情况 B: 需要环绕，分两段拷贝
                    // 1. 拷贝到物理数组末尾
                    source.get(buffer, tail, firstCopyLen)
                    // 2. 拷贝剩余部分到数组开头
                    source.get(buffer, 0, length - firstCopyLen)
                }
                // After this step currentSize never exceeds capacity, and tail == (head +
                // currentSize) % capacity.
                tail = (tail + length) % capacity
                currentSize += length
                // trySend never suspends, so it is fine while holding the lock. On the CONFLATED
                // channel, repeated writes collapse into one pending wake-up.
                dataAvailableSignal.trySend(Unit)
            }
        } finally {
            // Runs even if the copy throws. The caller's position is unchanged, while the return
            // value is the trimmed length.
            source.position(startPosition)
        }
        return length
    }

    /**
     * 从缓冲区读取数据到 destination
     * 如果当前数据量不足以读取，则挂起协程直到数据足够或超时
     *
     * @param destination 目标字节数组
     * @param timeoutMillis 超时时间（毫秒）
     * @return 实际读取的字节数
     */
    suspend fun read(destination: ByteArray, timeoutMillis: Long): Int {
        val bytesRequested = destination.size
        if (bytesRequested == 0) {
            return 0
        }

        // Such a request could never be met in full, so return at once rather than wait out the
        // timeout.
        if (bytesRequested > capacity) {
            // 边缘情况：如果请求的数据量比整个缓冲区都大，则无法读取
            return 0
        }

        // 使用超时机制挂起调用协程，直到有足够数据或超时
        // Set under the lock with the copy, so a timeout firing right after it still counts it.
        var success = false
        withTimeoutOrNull(timeoutMillis) {
            // On success await has already filled all of destination under the lock.
            await(bytesRequested, destination) { success = true }
        }

        if (success) {
            return destination.size
        }

        // 超时或数据不足，返回实际读到的数据
        var copied = 0
        // Timeout path: returns whatever is buffered, from 0 up to destination.size bytes.
        mutex.withLock {
            if (currentSize > 0) {
                copied = copySafe(destination)
            }
        }
        return copied
    }

    /**
     * 挂起函数：循环等待直到缓冲区数据量 >= bytesRequested
     */
    private suspend fun await(bytesRequested: Int, destination: ByteArray, onCopied: () -> Unit) {
        // A wake-up only means some write happened, possibly too small, so the size is checked
        // again on each pass.
        while (true) {
            var dataReady = false
            // The check and the copy share one lock hold, so no write can overwrite or discard
            // data between them.
            mutex.withLock {
                // 这里的 currentSize 是线程安全的
                if (currentSize >= bytesRequested) {
                    dataReady = true
                    // 如果数据就绪，立即将数据拷贝到 destination
                    copy(destination) // 锁已持有，直接调用无锁的拷贝方法
                    onCopied()
                }
            }

            // 如果数据已就绪并已拷贝，则方法结束
            if (dataReady) {
                return
            }
            // 数据不足，挂起等待新数据通知
            dataAvailableSignal.receive()
            // 收到信号后，while(true) 循环继续，Mutex 同步检查
        }
    }

    /**
     * 内部使用的数据拷贝方法，直接拷贝，不进行初始的 currentSize 检查。
     */
    private fun copy(destination: ByteArray) {
        // Precondition: the caller holds the mutex and currentSize >= destination.size. Nothing is
        // checked here.
        // 尝试填充整个 destination
        val bytesToCopy = destination.size
        // 1. 计算第一段拷贝的长度 (从 head 到数组末尾)
        val firstCopyLen = capacity - head
        // 2. 执行拷贝（使用 System.arraycopy）
        if (bytesToCopy <= firstCopyLen) {
            // 情况 A: 不需要环绕，直接 arraycopy
            System.arraycopy(buffer, head, destination, 0, bytesToCopy)
        } else {
            // 情况 B: 需要环绕，分两段拷贝
            // 1. 拷贝 buffer 末尾部分到 destination 的开头
            System.arraycopy(buffer, head, destination, 0, firstCopyLen)
            // 2. 拷贝 buffer 开头的剩余部分到 destination 的后段
            System.arraycopy(buffer, 0, destination, firstCopyLen, bytesToCopy - firstCopyLen)
        }
        // 3. 更新 head 指针和 currentSize
        head = (head + bytesToCopy) % capacity
        currentSize -= bytesToCopy
    }

    /**
     * 读取当前可用的数据，最多 destination.size 字节
     * @param destination 用于接收数据的缓冲区
     * @return 实际读取的字节数
     */
    private fun copySafe(destination: ByteArray): Int {
        // 尝试填充最大可用长度，不超过缓冲区目标大小
        val bytesToCopy = minOf(destination.size, currentSize)
        if (bytesToCopy == 0) return 0
        // 1. 计算第一段拷贝的长度 (从 head 到数组末尾)
        val firstCopyLen = capacity - head
        // 2. 执行拷贝（使用 System.arraycopy）
        if (bytesToCopy <= firstCopyLen) {
            // 情况 A: 不需要环绕，直接 arraycopy
            System.arraycopy(buffer, head, destination, 0, bytesToCopy)
        } else {
            // 情况 B: 需要环绕，分两段拷贝
            // 1. 拷贝 buffer 末尾部分到 destination 的开头
            System.arraycopy(buffer, head, destination, 0, firstCopyLen)
            // 2. 拷贝 buffer 开头的剩余部分到 destination 的后段
            System.arraycopy(buffer, 0, destination, firstCopyLen, bytesToCopy - firstCopyLen)
        }
        // 3. 更新 head 指针和 currentSize
        head = (head + bytesToCopy) % capacity
        currentSize -= bytesToCopy
        return bytesToCopy
    }

    /**
     * 清空缓冲区
     */
    suspend fun clear() {
        mutex.withLock {
            head = 0
            tail = 0
            // A signal may still be pending from earlier writes. Draining it stops a later reader
            // waking once for data that is gone.
            currentSize = 0
            // 尝试接收可能存在的旧信号
            dataAvailableSignal.tryReceive()
        }
    }
}
