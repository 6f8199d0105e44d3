/*
 * Runs the whiteboard's long connection over the Mars NetService: it starts and tears down the
 * link, sends board actions as Mars tasks, and passes pushed and historical messages to the
 * delegate. Each start takes a new session id, and Mars callbacks for tasks of another session are
 * dropped. When Mars reports the link up, the board is opened or joined. A successful join first
 * resends queued failed tasks, then fetches full or incremental history. Incoming messages wait on
 * one consumer thread until history has loaded, and syncActionData pushes that arrive mid-fetch
 * are buffered and flushed afterwards.
 */
package com.gartanix.mswhiteboardsdk.manager

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.WindowManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.protobuf.InvalidProtocolBufferException
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mars.CGITask
import com.gartanix.mars.IStnCallbackInterface
import com.gartanix.mars.MarsServiceProfile
import com.gartanix.mars.MarsServiceProfileFactory
import com.gartanix.mars.NetService
import com.gartanix.mars.proto.BoardMessageOuterClass
import com.gartanix.mars.proto.Main.CmdID
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardType
import com.gartanix.mswhiteboardsdk.utils.ContentMapUtils
import com.gartanix.mswhiteboardsdk.utils.LogCat
import com.gartanix.mswhiteboardsdk.utils.MapDeserializer
import com.gartanix.mswhiteboardsdk.utils.SafeNetworkSignalWrapper
import com.gartanix.mswhiteboardsdk.utils.TimeUtils
import com.gartanix.mswhiteboardsdk.viewmodel.state.PointerData
import com.gartanix.mswhiteboardsdk.viewmodel.state.SerializedMotionEvent
import com.gartanix.mswhiteboardsdk.viewmodel.state.WBUserInfo
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import com.gartanix.mswhiteboardsdk.fragment.RoleType

/**
 * Owner only when the owner number matches the user's own number and the role is Owner. This picks
 * openBoard or joinBoard and closeBoard or leftBoard, gates page add and delete, and decides
 * whether a FROM_LOCAL open uploads first.
 */
private fun WBUserInfo.isOwner(): Boolean {
    return ownerMzNumber == mzNumber && roleType == RoleType.Owner
}

/**
 * @ClassName MarsManager
 * @Description 长连接管理类
 */
class MarsManager private constructor() : IStnCallbackInterface {
    private val TAG = "MarsManager"

    /**
     * NetService singleton that runs the tasks and calls back into this class.
     */
    private val marsNetService: NetService = NetService.getInstance()

    /**
     * Identity copied into every outgoing BoardMessage and read when the board opens to choose
     * open or join.
     */
    var infoModel = WBUserInfo()

    companion object {
        // Lazily built process-wide instance; its init registers it as the Mars STN delegate.
        val instance: MarsManager by lazy { MarsManager() }
    }

    /**
     * Maps a Mars task id to its task. req2Buf reads payloads from here, callbacks resolve a
     * task's session through it, and onTaskEnd removes the entry.
     */
    private val cacheMap = ConcurrentHashMap<Int, CGITask>()

    /**
     * Receiver of every status and message callback; releaseResources clears it.
     */
    private var delegate: IMarsManagerListener? = null

   /**
    * Set once a history reply has been handled, with or without data. Until then the consumer
    * thread dispatches nothing and buffered pushes stay queued.
    */
   @Volatile private var isHistoryDataLoaded: Boolean = false // 是否已经拉去历史消息

   /**
    * Becomes true when history carries a non-empty updateWbStatus or wbStatusAsyncRecv is called;
    * participants report DealDataSuc after history only once it is set.
    */
   var isWaitAsyncActionRecv: Boolean = false // 等待异步消息
    private var isShutdown: Boolean = false
    /**
     * Sequence number put into each motion-event payload as id; it is incremented on the executor
     * thread and reset to 0 on init and on leave.
     */
    private var countId: Int = 0
    /**
     * Single thread, so outgoing sync, status, canvas and motion messages are started in the order
     * they were submitted.
     */
    private var executorService = Executors.newSingleThreadExecutor()
    /**
     * Set when Mars reports status 4; the 30 s timeout forces openWhiteboard only while this is
     * still false.
     */
    private var hasConnectedStatusReported: Boolean = false
    /**
     * True once openWhiteboard has run for this link, so a later status 4 does not open again.
     * Failure or connecting statuses clear it, so the next success opens or joins again.
     */
    private var isConnected: Boolean = false
    /**
     * True from the start of a history fetch until its reply or final failure is handled;
     * syncActionData pushes are buffered while it holds.
     */
    @Volatile
    private var isHistorySyncWindow: Boolean = false
    @Volatile
    private var historyWindowClosedAtMs: Long = 0L
    @Volatile
    private var isPendingSyncFlushScheduled: Boolean = false
    /**
     * Handler and runnable of the 30 s connect timeout; cancelConnectionTimeout nulls both.
     */
    private var connectionTimeoutHandler: Handler? = null
    private var connectionTimeoutRunnable: Runnable? = null

    private var shutdownTaskId: Int = -1 // 销毁通道任务的 taskId
    private var joinBoardTaskId: Int = -1 // 进入白板任务的 taskId
    /**
     * Main-looper handler used for state reads, the sync flush, resend delays and delegate
     * dispatch.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val dataProcessor = DataProcessor() // 事件处理类
    /**
     * Local board messages, set only in FROM_LOCAL mode and uploaded by openWhiteboard.
     */
    private var pendingLocalMessages: List<BoardMessageOuterClass.BoardMessage>? = null
    private var isLocalDataUploadSuccess = false
    private var localUploadTaskId: Int = -1
    private var historyDataTaskId: Int = -1 // 拉取历史消息任务的 taskId
    /**
     * Source of session ids; the first connection gets 1, which leaves -1 free to mean no active
     * session.
     */
    private val connectionSessionCounter = AtomicLong(0L)
    /**
     * Snapshot of the current connection. releaseResources sets it to null, which makes
     * currentSessionId -1 and marks every task as stale.
     */
    @Volatile
    private var activeConnection: ConnectionSnapshot? = null
    private var gFactory: MarsServiceProfileFactory? = null // 记住初始化的ip

    private val pendingRetryTasks: ConcurrentLinkedQueue<CGITask> = ConcurrentLinkedQueue() // 待重发的任务队列
    private var lastRetryTaskId: Long = -1L // 待重发的任务
    private val MAX_RETRY_COUNT = 3 // 最大重试次数
    /**
     * With isPendingRetryRunning, this keeps at most one delayed resend and one resend chain
     * active; a history fetch requested meanwhile is recorded in
     * shouldFetchHistoryAfterPendingRetry.
     */
    private var isPendingRetryScheduled = false
    private var isPendingRetryRunning = false
    private var shouldFetchHistoryAfterPendingRetry = false
    private var historyRetryCount = 0 // 历史消息拉取的重试次数
    private val MAX_HISTORY_RETRY_COUNT = 3 // 历史消息拉取最大重试次数
    /**
     * Range of the last history request, where -1 means unbounded, reused as-is by fetch retries.
     */
    private var lastHistoryStartTime: Long = -1L
    private var lastHistoryEndTime: Long = -1L

    /**
     * Start of the next incremental history fetch. Every non-draw push and the newest action in a
     * history reply set it; -1 means fetch everything.
     */
    private var disconnectTime: Long = -1L //断连时间

    private var updateActionTime: Long = -1L

    /**
     * Poll interval while buffered pushes are not yet ready to flush.
     */
    private val HISTORY_PUSH_FLUSH_RETRY_MS = 50L
    /**
     * Minimum wait after the history window closes before buffered pushes are flushed.
     */
    private val HISTORY_PUSH_FLUSH_STABLE_DELAY_MS = 150L

    /**
     * A message queued for the consumer; ackHandled true means onPush already sent its ack, so
     * processMotionEvent sends no second one.
     */
    private data class ProcessingEvent(
        val message: BoardMessageOuterClass.BoardMessage,
        val ackHandled: Boolean = false,
    )

    /**
     * syncActionData pushes held back during a history fetch; starting a new window clears them.
     */
    private val pendingSyncActionPushes = ConcurrentLinkedQueue<ProcessingEvent>()
    /**
     * One shared runnable, so removeCallbacks in cancelPendingSyncFlush can find and remove a
     * posted flush.
     */
    private val pendingSyncFlushRunnable = Runnable {
        flushPendingSyncActionPushIfReady()
    }
    /**
     * FROM_LOCAL means local board messages are uploaded as part of opening; NORMAL opens or joins
     * directly.
     */
    enum class WhiteboardOpenMode { NORMAL, FROM_LOCAL }
    private var openMode: WhiteboardOpenMode = WhiteboardOpenMode.NORMAL

    /**
     * -1 means no countdown. While positive, each dispatched message decrements it on the main
     * thread, and reaching 0 reports DealDataSuc.
     */
    private var historyDataCount = -1 // 初始值为 -1，表示未设置

    /**
     * Selects the Normal or Screen command id, the history URL and the consumer pacing; each task
     * reads it when it is built.
     */
    var whiteboardType: WhiteboardType = WhiteboardType.Normal
        set(value){
            Log.i(TAG, "whiteboardType set打印方法 -> $value")
            field = value
        }

    // region 状态变量

    // 状态变量
    private val currentState = AtomicReference<MarsConnectionState>(MarsConnectionState.IDLE)

    // 挂起请求缓冲区
    private val pendingConnectionRequests = mutableListOf<() -> Unit>()

    // 初始化
    init {
        // Property initializers run in declaration order, so type and gson, declared below, are
        // still null here; initializeMarsConnection must not use them.
        initializeMarsConnection()
    }

    /**
     * Runtime type for Map<String, Any>, with MapDeserializer registered for it, so every
     * gson.fromJson(..., type) call in this class goes through that adapter.
     */
    private val type: Type = object : TypeToken<Map<String, Any>>() {}.type
    private val gson = GsonBuilder()
        .registerTypeAdapter(type, MapDeserializer())
        .create()

    // endregion

    /**
     * 设置代理
     */
    fun setDelegate(delegate: IMarsManagerListener) {
        this.delegate = delegate
    }

    /**
     *  移除代理
     */
    private fun removeDelegate() {
        this.delegate = null
    }

    /**
     * 初始化长连接相关
     */
    private fun initializeMarsConnection() {
        // Routes req2Buf, buf2Resp, onTaskEnd, onPush and reportConnectInfo callbacks to this
        // object.
        marsNetService.setStnDelegate(this)
        countId = 0
        // Recreates the sender executor if it was shut down, because execute on a shut-down
        // executor is rejected.
        if (executorService.isShutdown || executorService.isTerminated) {
            executorService = Executors.newSingleThreadExecutor()
        }
    }

    /**
     * 创建连接（正常场景）
     */
    fun startConnection(context: Context, factory: MarsServiceProfileFactory) {
        // Clears local data left from an earlier FROM_LOCAL start, so openWhiteboard just opens or
        // joins.
        openMode = WhiteboardOpenMode.NORMAL
        pendingLocalMessages = null
        isLocalDataUploadSuccess = false
        localUploadTaskId = -1
        startConnectionInternal(context, factory)
        Log.i(TAG, "startConnection 被赋值 -> 打印一下 类型 -> $whiteboardType")
    }

    /**
     * 创建连接（本地白板数据上传后再进入白板）
     */
    fun startConnectionFromLocal(context: Context, factory: MarsServiceProfileFactory, localMessages: List<BoardMessageOuterClass.BoardMessage>) {
        // The list is kept until openWhiteboard runs, which happens only after Mars reports the
        // link up or the 30 s timeout fires.
        openMode = WhiteboardOpenMode.FROM_LOCAL
        pendingLocalMessages = localMessages
        isLocalDataUploadSuccess = false
        localUploadTaskId = -1
        startConnectionInternal(context, factory)
        Log.i(TAG, "startConnectionFromLocal -> 打印一下 类型1 -> $whiteboardType")
    }

    /**
     * 创建连接
     */
    private fun startConnectionInternal(context: Context, factory: MarsServiceProfileFactory) {
        // The snapshot is built before the state check, so even a queued or refused start uses up
        // a session id.
        val connectionSnapshot = createConnectionSnapshot(factory)
        Log.i(TAG, "真正开始准备启动链接！openMode = $openMode")

        // IDLE starts at once. DISCONNECTING queues the start for processPendingRequests after
        // teardown. CONNECTING or CONNECTED only logs, so a second start while connected does
        // nothing.
        when (state) {
            MarsConnectionState.IDLE -> {
                activateConnection(connectionSnapshot)
                state = MarsConnectionState.CONNECTING
                realStartConnection(context, connectionSnapshot.factory)
            }
            MarsConnectionState.DISCONNECTING -> {
                // The closure captures this snapshot, so the queued start uses the configuration
                // passed now, not what the factory returns later.
                pendingConnectionRequests.add {
                    activateConnection(connectionSnapshot)
                    state = MarsConnectionState.CONNECTING
                    realStartConnection(context, connectionSnapshot.factory)
                }
                // The UI is told a connection is starting even though it still waits for the
                // previous teardown.
                delegate?.onServerConnectStatus(MarsServerStatus.StartConnect)
                Log.i(TAG, "上次一连接还在断开，等待断开后 再连接")
            }
            else -> Log.w(TAG, "Cannot start connection in current state: $state")
        }
    }

    fun onForeground(isForeground: Boolean) {
        marsNetService.onForeground(isForeground)
    }

    /**
     * 创建连接（实际操作）
     */
    private fun realStartConnection(content: Context, factory: MarsServiceProfileFactory) {
        Log.i(TAG, "realStartConnection 被调用")
        // Mars is initialised once per process through SafeNetworkSignalWrapper. Once it is
        // initialised, it is set up again only when the long-link host differs, e.g. when
        // switching servers; the same host reuses the running instance.
        if (!SafeNetworkSignalWrapper.isInitialized) {
            Log.i(TAG, "realStartConnection 被调用 准备初始化 ->${factory.createMarsServiceProfile().longLinkHost()}")
            marsNetService.initialMars(content, factory)
            SafeNetworkSignalWrapper.initOnce()
        } else {
            Log.i(TAG, "realStartConnection 被调用 没有初始化 ->${factory.createMarsServiceProfile().longLinkHost()}")
            if (marsNetService.gFactory.createMarsServiceProfile().longLinkHost() == factory.createMarsServiceProfile().longLinkHost())
                Log.i(TAG, "没有销毁的mars 现在 地址一致 不用管")
            else {
                Log.i(TAG, "没有销毁的mars 现在 地址不一致 要重新连接")
                marsNetService.initialMars(content, factory)
            }
        }

        marsNetService.onCreate()
        // 60 fps gives a consumer poll interval of 1000/60 = 16 ms.
        dataProcessor.setProcessingInterval(fps = 60)
        // 开启队列处理线程
        dataProcessor.start()
        // 通知UI连接中
        delegate?.onServerConnectStatus(MarsServerStatus.StartConnect)

        /*启动连接超时任务（处理连接失败时服务器没有回调的情况）*/
        cancelConnectionTimeout()
        connectionTimeoutHandler = Handler(Looper.getMainLooper())
        // Fallback if Mars never reports status 4 within 30 s: the board is opened anyway. If
        // state is DISCONNECTING with a shutdown task recorded, resources are released.
        connectionTimeoutRunnable = Runnable {
            Log.i(TAG, "启动30s延迟")
            if (!hasConnectedStatusReported) {
                Log.i(TAG, "Timeout reached. Forcing openWhiteboard()")
                openWhiteboard()
            }
            if (state == MarsConnectionState.DISCONNECTING && shutdownTaskId != -1) {
                releaseResources()
            }
        }
        connectionTimeoutHandler?.postDelayed(connectionTimeoutRunnable!!, 30000)
    }

    /**
     * 取消连接超时任务
     */
    private fun cancelConnectionTimeout() {
        // Does nothing when no timeout is pending; both fields are nulled either way.
        connectionTimeoutHandler?.let { handler ->
            connectionTimeoutRunnable?.let { runnable ->
                handler.removeCallbacks(runnable)
                Log.i(TAG, "连接超时任务已取消")
            }
        }
        connectionTimeoutHandler = null
        connectionTimeoutRunnable = null
    }

    // 带 get() 和有限 set()
    var state: MarsConnectionState
        get() = if (Looper.myLooper() == Looper.getMainLooper()) {
            currentState.get()
        } else {
            // Off the main thread the read is posted to the main looper, and this thread spins
            // with Thread.yield until it has run, so the caller stalls while the main thread is
            // busy.
            var result: MarsConnectionState? = null
            mainHandler.post { result = this.currentState.get() }
            while (result == null) {
                Thread.yield()
            }
            result!!
        }
        /**
         * Transitions happen only inside this class; setting the same state again only logs.
         */
        private set(value) {
            val old = currentState.get()
            Log.i(TAG, "State changed0: $old → $value")
            if (old != value) {
                currentState.set(value)
                Log.i(TAG, "State changed1: $old → $value")
            }
        }

    /**
     * 开启服务器连接成功或失败后进入白板
     */
    private fun openWhiteboard() {
        Log.i(TAG, "openWhiteboard 被调用，模式=$openMode")
        // Marked before anything is sent, so a repeated status 4 does not open the board twice.
        isConnected = true
        Log.i(TAG, "openWhiteboard -> 打印一下 类型1 -> $whiteboardType")

        when (openMode) {
            WhiteboardOpenMode.FROM_LOCAL -> {
                val localMsgs = pendingLocalMessages ?: emptyList<BoardMessageOuterClass.BoardMessage>()
                if (infoModel.isOwner()) {
                    // 房主：先上传本地数据，成功后在回调里进入 OPEN_BOARD
                    if (localMsgs.isEmpty()) {
                        // 本地无数据，直接进入
                        performOpenOrJoinBoard()
                    } else {
                        Log.i(TAG, "Owner + FromLocal：先上传本地数据，成功后再 OPEN_BOARD")
                        uploadDataFromLocalWhiteboard(localMsgs)
                        // Returning skips the final log; joinBoardTaskId stays -1 until onTaskEnd
                        // sees the upload succeed and sends openBoard.
                        return
                    }
                } else {
                    // 参会者：并发
                    performOpenOrJoinBoard()
                    if (localMsgs.isNotEmpty()) {
                        Log.i(TAG, "Participant + FromLocal：并发上传本地数据")
                        // 注意：上传是异步的，不影响进入回调
                        uploadDataFromLocalWhiteboard(localMsgs)
                    }
                }
            }
            WhiteboardOpenMode.NORMAL -> {
                performOpenOrJoinBoard()
            }
        }
        Log.i(TAG, "openWhiteboard -> 打印一下 类型2 -> $whiteboardType")
    }

    /**
     * 执行OPEN
     */
    private fun performOpenOrJoinBoard() {
        // Both actions are tracked under joinBoardTaskId: the reply goes through the join branch
        // of buf2Resp, and success in onTaskEnd triggers resends and history.
        val action = if (infoModel.isOwner()) "openBoard" else "joinBoard"
        joinBoardTaskId = performWhiteboardOperation(action)
    }

    /**
     * 离开白板
     */
    fun leaveWhiteboard() {
        // DISCONNECTING makes reportConnectInfo ignore late status reports, and a new start is
        // queued until releaseResources finishes its delayed teardown.
        state = MarsConnectionState.DISCONNECTING
        Log.i(TAG, "leaveWhiteboard 被调用")
        if (!isShutdown) {
            isShutdown = true
        }
        // Motion-event ids restart from 1 in the next session.
        countId = 0
        // The owner closes the board and any other user leaves it. The task is requested after
        // releaseResources has run; req2Buf still gives its payload while no session is active.
        val action = if (infoModel.isOwner()) "closeBoard" else "leftBoard"
        // The id is recorded so onTaskEnd keeps the shutdown task out of timed resends.
        shutdownTaskId = performWhiteboardOperation(action)
        releaseResources()
    }

    /**
     * 回ACK给服务器
     */
    private fun sendAckPacket(ackStr: String) {
        // The ack is a BoardMessage with action ackSeq whose content echoes the sequence as a
        // string, e.g. ackStr "12" gives {"ackSeq":"12"}.
        val contentMap = mapOf("ackSeq" to ackStr)
        val content = gson.toJson(contentMap)
        val timeStamp = TimeUtils.epochMilliTS

        val actionBoardMessage = BoardMessageOuterClass.BoardMessage.newBuilder()
            .setAction("ackSeq")
            .setNickName(infoModel.nickName)
            .setNumber(infoModel.mzNumber)
            .setSessionId(infoModel.sessionId)
            .setOwnerNumber(infoModel.ownerMzNumber)
            .setContent(content)
            .setTimestamp(timeStamp)
            .build()
        val cmdID = CmdID.CMD_ID_PUSH_MESSAGE_ACK_VALUE
        // Acks use the long connection with the push-ack command and no URL or host, and sendOnly
        // is true, unlike board operations.
        val task = CGITask(CGITask.ChannelType.ChannelType_LongConn, cmdID, null,null)
        task.data = actionBoardMessage.toByteArray()
        task.sessionId = currentSessionId()
        task.sendOnly = true

        val taskID = marsNetService.startTask(task)
        task.taskId = taskID
        // Cached like any task, so req2Buf finds the bytes and onTaskEnd removes the entry.
        cacheMap[taskID] = task
        Log.i(TAG,"sendAckPacket -> ack -> ${ackStr}")
    }

    /**
     * 历史数据更新完成后回调
     */
    private fun onHistoryDataUpdated() {
        startHistorySyncWindow()
        Log.i(TAG,"onHistoryDataUpdated -> 打印一下 类型1 -> $whiteboardType")
         // 完全新拉取
         if (disconnectTime == -1L) {
             fetchHistoryData()
        } else {
            // 断连后续拉
            fetchHistoryDataAfterDisconnect()
        }
        Log.i(TAG,"onHistoryDataUpdated -> 打印一下 类型2 -> $whiteboardType")
    }

    /**
     * 历史窗口仅用于 DealData 阶段，已完成只记录区间时间点。
     */
    private fun startHistorySyncWindow() {
        // Opening a window drops anything still buffered and any pending flush, so only pushes
        // that arrive during this fetch are kept.
        isHistorySyncWindow = true
        historyWindowClosedAtMs = 0L
        pendingSyncActionPushes.clear()
        cancelPendingSyncFlush()
        Log.i(TAG, "[history_gate] start history sync window")
    }

    /**
     * 关闭历史窗口：
     * 允许新推送直接进入实时链路，并单线程补齐冲刷历史期间缓存。
     */
    private fun closeHistorySyncWindow() {
        // Only the first close after a start schedules a flush; 150 ms later
        // flushPendingSyncActionPushIfReady checks the remaining conditions.
        if (!isHistorySyncWindow) return
        isHistorySyncWindow = false
        // The close time is the reference point for the 150 ms stable delay checked before
        // flushing.
        historyWindowClosedAtMs = System.currentTimeMillis()
        Log.i(
            TAG,
            "[history_gate] close history sync window, pendingSyncPush=${pendingSyncActionPushes.size}"
        )
        schedulePendingSyncFlush(HISTORY_PUSH_FLUSH_STABLE_DELAY_MS)
    }

    private fun schedulePendingSyncFlush(delayMs: Long = 0L) {
        // The flag keeps a single flush runnable posted at a time; further requests are ignored
        // until it runs or is cancelled.
        if (isPendingSyncFlushScheduled) return
        isPendingSyncFlushScheduled = true
        mainHandler.postDelayed(pendingSyncFlushRunnable, delayMs)
    }

    private fun cancelPendingSyncFlush() {
        isPendingSyncFlushScheduled = false
        // Clearing the flag along with the runnable lets the next close schedule a fresh flush.
        mainHandler.removeCallbacks(pendingSyncFlushRunnable)
    }

    private fun flushPendingSyncActionPushIfReady() {
        // Cleared first so the retry scheduled below can post again.
        isPendingSyncFlushScheduled = false
        if (pendingSyncActionPushes.isEmpty()) return
        val elapsedFromWindowClose = System.currentTimeMillis() - historyWindowClosedAtMs
        // All four must hold, or the check runs again every 50 ms. Example: the window closes at
        // t=1000 and the size is ready at t=1230, so the checks at 1150 and 1200 fail and the one
        // at 1250 flushes.
        val stableDelayReady = !isHistorySyncWindow &&
            isHistoryDataLoaded &&
            GlobalDataManager.getInstance().isSizeReady &&
            elapsedFromWindowClose >= HISTORY_PUSH_FLUSH_STABLE_DELAY_MS
        if (!stableDelayReady) {
            schedulePendingSyncFlush(HISTORY_PUSH_FLUSH_RETRY_MS)
            return
        }
        var flushCount = 0
        // Drains everything buffered, in arrival order, into the consumer queue and keeps each
        // event's ackHandled, so none is acked twice.
        while (true) {
            val message = pendingSyncActionPushes.poll() ?: break
            dataProcessor.produce(message.message, message.ackHandled)
            flushCount++
        }
        Log.i(TAG, "[history_gate] flush buffered syncActionData done, count=$flushCount")
        // The delegate hears of a flush, on the main thread, only when something was actually
        // flushed.
        if (flushCount > 0) {
            mainHandler.post {
                delegate?.onHistoryGateFlushCompleted(flushCount)
            }
        }
    }

    /**
     * Acks on receipt, except joinBoard and laserPen, which are never acked; the true result
     * travels with the event so processMotionEvent skips its own ack.
     */
    private fun ackIfNeededOnReceive(message: BoardMessageOuterClass.BoardMessage): Boolean {
        if (message.action == "joinBoard" || message.action == "laserPen") return false
        val contentMap = parseJsonContent(message.content)
        // The sequence number is taken from the message content and echoed back, with 0 passed as
        // the default.
        val ackStr = ContentMapUtils.getInt(contentMap, "ackSeq", 0).toString()
        sendAckPacket(ackStr)
        return true
    }

    /**
     * 真实上传数据
     */
    fun uploadDataFromLocalWhiteboard(boardMessageList: List<BoardMessageOuterClass.BoardMessage>) {
        // An empty list sends nothing; a FROM_LOCAL owner then opens the board here, because no
        // upload callback will do it.
        if (boardMessageList.isEmpty()) {
            Log.w(TAG, "uploadDataFromLocalWhiteboard: 列表为空，直接返回")
            // 兼容逻辑：如果列表为空但是 FROM_LOCAL 模式且是房主，也要进入白板
            if (openMode == WhiteboardOpenMode.FROM_LOCAL && infoModel.isOwner()) {
                performOpenOrJoinBoard()
            }
            return
        }
        // The host is the snapshot's long-link host; without one the upload stops at once with a
        // Failed status.
        val host = requireShortLinkHost("uploadDataFromLocalWhiteboard")
        if (host == null) {
            delegate?.onServerConnectStatus(MarsServerStatus.Failed)
            return
        }
        Log.i(TAG, "uploadDataFromLocalWhiteboard -> 地址 -> ${host}, 数量=${boardMessageList.size}")

        val cmdID = CmdID.CMD_ID_WHITEBOARD_VALUE_VALUE // 固定使用普通白板的 cmdId
        val cgiUrl = "/wb/uploadwhiteboardlist"

        // Uploads go over a short connection to /wb/uploadwhiteboardlist with the normal
        // whiteboard command, whatever whiteboardType is, and send the user's own number as the
        // owner number.
        val task = CGITask(CGITask.ChannelType.ChannelType_ShortConn, cmdID, cgiUrl, host)
        task.sessionId = currentSessionId()
        val boardMessageListRequest = BoardMessageOuterClass.BoardMessageListUploadRequest.newBuilder()
            .addAllList(boardMessageList)
            .setOwnerNumber(infoModel.mzNumber)
            .setSessionId(infoModel.sessionId)
            .build()
        task.data = boardMessageListRequest.toByteArray()

        val taskID = marsNetService.startTask(task)
        task.taskId = taskID
        cacheMap[taskID] = task

        // onTaskEnd compares against this id to handle the upload result.
        localUploadTaskId = taskID
        Log.i(TAG, "发起请求，上传本地白板数据 taskId=$taskID")
        // StartUploadLocalData is reported once the task has started, not when it finishes.
        delegate?.onServerConnectStatus(MarsServerStatus.StartUploadLocalData)
        Log.i(TAG, "uploadDataFromLocalWhiteboard -> 打印一下 类型 -> $whiteboardType")
    }


    /**
     * 拉取历史信息
     */
    private fun fetchHistoryData(startTime: Long = -1, endTime: Long = -1) {
        // Stored before the host check, so handleHistoryFetchFailed retries with the same range.
        lastHistoryStartTime = startTime
        lastHistoryEndTime = endTime
        // With no host the history window closes and Failed is reported; isHistoryDataLoaded stays
        // false, so the consumer keeps waiting.
        val host = requireShortLinkHost("fetchHistoryData")
        if (host == null) {
            historyDataTaskId = -1
            closeHistorySyncWindow()
            delegate?.onServerConnectStatus(MarsServerStatus.Failed)
            return
        }
        Log.i(TAG,"fetchHistoryData -> 地址 -> ${host}")

        val cmdID = if (whiteboardType == WhiteboardType.Normal) CmdID.CMD_ID_WHITEBOARD_VALUE_VALUE else CmdID.CMD_ID_WHITEBOARD_SCREEN_VALUE_VALUE
        Log.i(TAG,"fetchHistoryData -> 打印一下 类型 -> $whiteboardType")

        val cgiUrl = if (whiteboardType == WhiteboardType.Normal) {
            "/wb/getwhiteboardlist"
        } else {
            "/wb/getwhiteboardlistScreen"
        }
        Log.i(TAG,"fetchHistoryData -> 打印一下 cgiUrl -> $cgiUrl")

        val task = CGITask(CGITask.ChannelType.ChannelType_ShortConn, cmdID, cgiUrl, host)
        task.sessionId = currentSessionId()
        // startTime -1 marks a FULL fetch. onPostDecode reads the type back and passes it to the
        // delegate with the history.
        task.fetchType = if (startTime == -1L) CGITask.FetchType.FULL else CGITask.FetchType.INCREMENTAL
        task.data = makeHistoryParam(startTime, endTime)

        val taskID = marsNetService.startTask(task)
        task.taskId = taskID
        cacheMap[taskID] = task

        // buf2Resp and onTaskEnd recognize the history reply by this id; a retry replaces it with
        // the id of the new task.
        historyDataTaskId = taskID
        Log.i(TAG,"发起请求，获取历史消息 ->${task}")
        delegate?.onServerConnectStatus(MarsServerStatus.StartFetchHistoryData)
    }

    /**
     * 断连后拉取时间区间的数据
     */
    private fun fetchHistoryDataAfterDisconnect() {
        if (disconnectTime == -1L) {
            Log.i(TAG, "No disconnect time recorded, skipping history fetch.")
            return
        }

        val currentTime = System.currentTimeMillis()
        Log.i(TAG, "Fetching history data from $disconnectTime to $currentTime")
        // E.g. disconnectTime 1000 and a current time of 5000 request messages from 1000 to 5000.
        // Both markers are then reset, so the next sync is full unless a push sets disconnectTime
        // again.
        fetchHistoryData(disconnectTime, currentTime)
        disconnectTime = -1L
        updateActionTime = -1L
    }

    /**
     * 创建历史消息protobuf格式序列化
     */
    private fun makeHistoryParam(startTime: Long = -1, endTime: Long = -1): ByteArray {
        // Session and owner number identify the board; -1 for either bound leaves that timestamp
        // field unset in the request.
        val builder = BoardMessageOuterClass.BoardMessageListRequest.newBuilder()
            .setSessionId(infoModel.sessionId)
            .setOwnerNumber(infoModel.ownerMzNumber)

        if (startTime != -1L) {
            builder.setStartTimestamp(startTime)
        }

        if (endTime != -1L) {
            builder.setEndTimestamp(endTime)
        }

        val parm = builder.build()
        return parm.toByteArray().clone()
    }

    private fun getTsValue(map: Map<String, Any>): Long {
        // Accepts ts as a JSON number or a numeric string: 1700 or "1700" give 1700, while a
        // missing or non-numeric value gives 0.
        return (map["ts"] as? Number)?.toLong() ?: (map["ts"] as? String)?.toLongOrNull() ?: 0L
    }

    /**
     * 白板状态是否已同步（房主视为已同步）
     */
    private fun isWBStatusAsync(): Boolean {
        // Owners count as synced at once; participants only after a board status has been
        // received.
        return infoModel.isOwner() || isWaitAsyncActionRecv
    }

    /**
     * Marks the board status as received and reports DealDataSuc immediately.
     */
    fun wbStatusAsyncRecv() {
        isWaitAsyncActionRecv = true
        delegate?.onServerConnectStatus(MarsServerStatus.DealDataSuc)
    }

    /**
     * 历史消息分发
     */
    @Throws(InvalidProtocolBufferException::class, InterruptedException::class)
    private fun onPostDecode(taskID: Int, data: ByteArray): Int {
        // A task id missing from cacheMap returns -1 without touching the history state.
        if (!cacheMap.containsKey(taskID)) {
            Log.w(TAG, "Invalid task ID: $taskID")
            return -1
        }

        /*开始处理服务器返回的数据*/
        delegate?.onServerConnectStatus(MarsServerStatus.DealData)

        // An unparseable body throws InvalidProtocolBufferException out of this method, as its
        // @Throws declares.
        val boardMessageListResponse = BoardMessageOuterClass.BoardMessageListResponse.parseFrom(data)
        val task = cacheMap[taskID]
        // A task with no fetchType is treated as INCREMENTAL.
        val fetchType = task?.fetchType ?: CGITask.FetchType.INCREMENTAL
        Log.i(TAG, "onPostDecode -> 拉取类型: ${fetchType}")

        // Both lists empty counts as no history: DealDataSuc and onWBStatusInitial are sent
        // whatever the role or sync state.
        if (boardMessageListResponse.listCount <= 0 && boardMessageListResponse.list2Count <= 0) {
            delegate?.onServerConnectStatus(MarsServerStatus.DealDataSuc)
            // 触发对应的画布无数据处理（房主重新设置尺寸等）
            delegate?.onWBStatusInitial()
            Log.i(TAG, "onPostDecode -> 没有历史数据")
            historyDataCount = -1
        } else {
            // 处理增量之前 先处理完历史数据
            Log.i(TAG, "onPostDecode -> 操作历史数据 ---> ${boardMessageListResponse.listCount}")
            Log.i(TAG, "onPostDecode -> action历史数据 ---> ${boardMessageListResponse.list2Count}")

            // Messages are sorted oldest first, so the last action carries the newest timestamp,
            // and the filters below pick the newest entries.
            val sortedOperateList = boardMessageListResponse.listList.toList().sortedBy { it.timestamp }
            val sortedActionList = boardMessageListResponse.list2List.toList().sortedBy { it.timestamp }

            val lastMessage = sortedActionList.lastOrNull()

            if (lastMessage != null) {
                // The newest action's timestamp becomes the start of the next incremental fetch
                // after a reconnect.
                disconnectTime = lastMessage.timestamp
            }

            if (sortedActionList.isNotEmpty()) {
                // Only the newest updateCanvasSize is applied, and it goes out before the wait
                // below so the delegate can make the size ready.
                val wbMap = sortedActionList.filter { it.action == "updateCanvasSize" }.maxByOrNull { it.timestamp }?.let {
                    gson.fromJson<Map<String, Any>>(it.content, type)
                }
                wbMap?.let {
                    // 首先更新画布尺寸
                    Log.i(TAG,"打印一下 wbCanvasMap -> ${it}")
                    delegate?.onWhiteboardCanvasUpdated(it)
                }

                // 若全局画布尺寸未就绪，轮询等待（防止尺寸为 0 时绘制错误）
                while (!GlobalDataManager.getInstance().isSizeReady) {
                    Log.i(TAG,"等待画布尺寸更新")
                    Thread.sleep(50)
                }

                // Order matters: the canvas size first, then the status and sync history, then the
                // graphics frame callback with the same canvas map.
                onSurfaceSizeReady(sortedActionList, fetchType)

                wbMap?.let {
                    // The same canvas map is sent again once the history has been handed over.
                    delegate?.onWhiteboardGraphicsFrameUpdated(it)
                }
            }

            historyDataCount = -1
            // onSurfaceSizeReady may have just set isWaitAsyncActionRecv, so a participant whose
            // history holds a non-empty updateWbStatus gets DealDataSuc here; one without it waits
            // for wbStatusAsyncRecv.
            if (isWBStatusAsync()) {
                delegate?.onServerConnectStatus(MarsServerStatus.DealDataSuc)
            }
        }
        // Marking history as loaded releases the consumer thread; closing the window then lets
        // buffered pushes flush after the stable delay.
        isHistoryDataLoaded = true
        historyDataTaskId = -1
        // A successful reply resets the retry budget, so the next fetch gets three retries again.
        historyRetryCount = 0
        closeHistorySyncWindow()
        return 0
    }

    private fun handleHistoryFetchFailed(taskID: Int, errType: Int, errCode: Int) {
        // Up to 3 retries with growing delays of 1 s, 2 s and 3 s. A fourth failure gives up,
        // closes the window and reports Failed.
        if (historyRetryCount < MAX_HISTORY_RETRY_COUNT) {
            historyRetryCount++
            val retryDelayMs = 1000L * historyRetryCount
            Log.w(
                TAG,
                "历史消息拉取失败，准备重试: taskID=$taskID errType=$errType errCode=$errCode retry=$historyRetryCount/$MAX_HISTORY_RETRY_COUNT delay=${retryDelayMs}ms"
            )
            mainHandler.postDelayed({
                // Retries only if no newer history task has replaced this one in the meantime.
                if (historyDataTaskId == taskID) {
                    fetchHistoryData(lastHistoryStartTime, lastHistoryEndTime)
                } else {
                    Log.i(
                        TAG,
                        "历史消息拉取重试取消，已有新的历史任务: oldTaskId=$taskID currentTaskId=$historyDataTaskId"
                    )
                }
            }, retryDelayMs)
            return
        }

        Log.e(
            TAG,
            "历史消息拉取失败且超过最大重试次数: taskID=$taskID errType=$errType errCode=$errCode"
        )
        historyRetryCount = 0
        historyDataTaskId = -1
        closeHistorySyncWindow()
        delegate?.onServerConnectStatus(MarsServerStatus.Failed)
    }

    /**
     * 画布尺寸准备好之后
     */
    fun onSurfaceSizeReady(sortedActionList: List<BoardMessageOuterClass.BoardMessage>, fetchType: CGITask.FetchType) {
        // Only the newest updateWbStatus is used, parsed as one JSON map.
        val wbStatusMap = sortedActionList.filter { it.action == "updateWbStatus" }.maxByOrNull { it.timestamp }?.let {
            gson.fromJson<Map<String, Any>>(it.content, type)
        }

        // syncActionData entries are handed over oldest first, as parsed maps.
        val actionDataList = sortedActionList.filter { it.action == "syncActionData" }.sortedBy { it.timestamp }.mapNotNull { msg ->
            try {
                gson.fromJson<Map<String, Any>>(msg.content, type)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse JSON: ${msg.content}")
                null // 如果解析失败，跳过该元素
            }
        }

        // fetchType tells the delegate whether this is a FULL replay or an INCREMENTAL catch-up.
        delegate?.onHistoryMessageAccepted(wbStatusMap, actionDataList, fetchType)

        wbStatusMap?.let {
            if (it.isNotEmpty()) {
                // 已收到白板状态
                isWaitAsyncActionRecv = true
            }
        }
    }

    fun addPage(pageId: String) {
        // Only the owner may add or delete pages; for any other role the call sends nothing.
        if (infoModel.isOwner()) {
            val content = Gson().toJson(
                mapOf(
                    "sendNumber" to infoModel.mzNumber,
                    "pageID" to pageId
                )
            )
            performWhiteboardOperation("addPage", content)
        }
    }

    fun deletePage(pageIndex: Int) {
        if (infoModel.isOwner()) {
            val content = Gson().toJson(
                mapOf(
                    "deletePageIndex" to pageIndex,
                    "sendNumber" to infoModel.mzNumber
                )
            )
            performWhiteboardOperation("delPage", content)
        }
    }

    /**
     * Page selection, background, undo, redo and clear are sent for any role, each tagged with the
     * sender's number.
     */
    fun selectPage(pageIndex: Int) {
        val content = Gson().toJson(
            mapOf(
                "selectPageIndex" to pageIndex,
                "sendNumber" to infoModel.mzNumber
            )
        )
        performWhiteboardOperation("toPage", content)
    }

    fun changeBg(pageIndex: Int, bgType: Int, isDarkMode: Boolean) {
        val content = Gson().toJson(
            mapOf(
                "changeBgPageIndex" to pageIndex,
                "bgType" to bgType,
                "darkModeEnable" to isDarkMode,
                "sendNumber" to infoModel.mzNumber
            )
        )
        performWhiteboardOperation("changeBg", content)
    }

    fun undo(pageIndex: Int) {
        val content = Gson().toJson(
            mapOf(
                "selectPageIndex" to pageIndex,
                "sendNumber" to infoModel.mzNumber
            )
        )
        performWhiteboardOperation("undo", content)
    }

    fun redo(pageIndex: Int) {
        val content = Gson().toJson(
            mapOf(
                "selectPageIndex" to pageIndex,
                "sendNumber" to infoModel.mzNumber
            )
        )
        performWhiteboardOperation("redo", content)
    }

    fun clear(pageIndex: Int) {
        val content = Gson().toJson(
            mapOf(
                "selectPageIndex" to pageIndex,
                "sendNumber" to infoModel.mzNumber
            )
        )
        performWhiteboardOperation("clear", content)
    }

    fun sendAction4RemoteAsync(map: Map<String, Any>) {
        // Serializing and sending run on the single-thread executor, so these calls do not block
        // the caller and keep their order among themselves and with motion events.
        executorService.execute {
            val content = Gson().toJson(map)
            performWhiteboardOperation("syncActionData", content)
        }
    }

    fun sendWBStatus4RemoteAsync(map: Map<String, Any>) {
        executorService.execute {
            val content = Gson().toJson(map)
            performWhiteboardOperation("updateWbStatus", content)
        }
    }

    fun sendWBCanvasSizeAsync(map: Map<String, Any>) {
        executorService.execute {
            val content = Gson().toJson(map)
            performWhiteboardOperation("updateCanvasSize", content)
        }
    }

    fun sendMotionEventDataAsync(
        action: String,
        pageIndex: Int,
        gestureIndex: Int,
        motionEvent: MotionEvent,
        extra: HashMap<String, Any>
    ) {
        executorService.execute {
            try {
                // Uses the real display size, so the relative coordinates are fractions of the
                // full screen size.
                val widthPixels = appContext.run{
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val point = Point()
                    wm.defaultDisplay.getRealSize(point) // 首选 realSize
                    point.x
                }
                val heightPixels = appContext.run{
                    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val point = Point()
                    // 首选 realSize（能拿到真正的物理屏幕分辨率）
                    wm.defaultDisplay.getRealSize(point)
                    point.y
                }
                Log.i(TAG,"sendMotionEventDataAsync -> ${motionEvent.action and motionEvent.actionMasked}")
                // E.g. a touch at x=540 on a 1080-pixel-wide screen is sent as 0.5; invalid input
                // yields null for motionEvent.
                val motionMap = simplifyMotionEventToRelative(motionEvent, widthPixels, heightPixels)
                // Incremented on the executor thread, so ids follow the send order 1, 2, 3 until
                // leaveWhiteboard resets the counter.
                countId++
                val content = Gson().toJson(
                    mapOf(
                        "id" to countId,
                        "selectPageIndex" to pageIndex,
                        "gestureIndex" to gestureIndex,
                        "motionEvent" to motionMap,
                        "sendNumber" to infoModel.mzNumber,
                        "sendRoleType" to infoModel.roleType,
                        "sendNickname" to infoModel.nickName,
                        "ownerNumber" to infoModel.ownerMzNumber,
                        "extra" to extra
                    )
                )
                performWhiteboardOperation(action, content)
            } catch (e: Exception) {
                // Any failure drops only this event after logging; later events still go out.
                Log.e(TAG, "sendMotionEventDataAsync -> Error occurred: ${e.message}")
            }
        }
    }

    /**
     * 创建长连接任务
     */
    private fun performWhiteboardOperation(action: String, content: String = ""): Int {
        // Builds a BoardMessage stamped with the current identity and time and starts it on the
        // long connection. The task is cached under its Mars id and tagged with the current
        // session, so stale callbacks can be recognized.
        val timeStamp = TimeUtils.epochMilliTS
        val actionBoardMessage = com.gartanix.mars.proto.BoardMessageOuterClass.BoardMessage.newBuilder()
            .setAction(action)
            .setNickName(infoModel.nickName)
            .setNumber(infoModel.mzNumber)
            .setSessionId(infoModel.sessionId)
            .setOwnerNumber(infoModel.ownerMzNumber)
            .setContent(content)
            .setTimestamp(timeStamp)
            .build()

        // whiteboardType is read now, so each task uses the command id in force when it is built.
        val cmdID = if (whiteboardType == WhiteboardType.Normal) CmdID.CMD_ID_WHITEBOARD_VALUE_VALUE else CmdID.CMD_ID_WHITEBOARD_SCREEN_VALUE_VALUE
        val task = CGITask(CGITask.ChannelType.ChannelType_LongConn, cmdID, null,null)
        task.data = actionBoardMessage.toByteArray()
        task.sessionId = currentSessionId()
        task.sendOnly = false
        val taskID = marsNetService.startTask(task)
        task.taskId = taskID
        cacheMap.put(taskID, task)
        LogCat.i(TAG,"performWhiteboardOperation ---> cgitask host -> ${task.host} taskId -> $taskID -> $action  -> content -> ${actionBoardMessage.content} ")
        return taskID
    }

    /**
     * Resets every per-connection field in one place: the consumer thread, cached tasks, history
     * gating, resend queues, the delegate and the session. With activeConnection null, callbacks
     * for the old tasks are treated as stale.
     */
    private fun releaseResources() {
        dataProcessor.stop() // 关闭队列消费者线程
        // Dropping every cached task means later callbacks can no longer resolve them through
        // cacheMap.
        cacheMap.clear() // 清除缓存
        isShutdown = false
        isHistoryDataLoaded = false
        hasConnectedStatusReported = false
        isConnected = false
        isHistorySyncWindow = false
        historyWindowClosedAtMs = 0L
        pendingSyncActionPushes.clear()
        cancelPendingSyncFlush()
        shutdownTaskId = -1
        historyDataTaskId = -1 // 重置
        historyRetryCount = 0
        lastHistoryStartTime = -1L
        lastHistoryEndTime = -1L
        joinBoardTaskId = -1 // 重置
        localUploadTaskId = -1
        disconnectTime = -1L
        updateActionTime = -1L
        resetPendingRetryRuntimeState()
        pendingRetryTasks.clear()
        openMode = WhiteboardOpenMode.NORMAL
        pendingLocalMessages = null
        isLocalDataUploadSuccess = false
        // The delegate is removed here, so a new session needs setDelegate again to receive
        // callbacks.
        removeDelegate()
        cancelConnectionTimeout()
        activeConnection = null
        gFactory = null

        // Mars is destroyed 1.5 s later on the main thread; only then does the state return to
        // IDLE and a start queued while DISCONNECTING get posted.
        Handler(Looper.getMainLooper()).postDelayed({
            marsNetService.onDestroy()
            SafeNetworkSignalWrapper.reset()
            state = MarsConnectionState.IDLE
            processPendingRequests()
            Log.i(TAG, "marsNetService 销毁了")
        }, 1500)
    }

    private fun processPendingRequests() {
        Log.i(TAG, "processPendingRequests 进入方法")
        // Only the first queued start runs and the rest are discarded, so the earliest request
        // made during teardown wins.
        if (pendingConnectionRequests.isNotEmpty()) {
            Log.i(TAG, "processPendingRequests 进入方法执行")
            val request = pendingConnectionRequests.removeAt(0)
            // Posted rather than called, so the queued start runs after this teardown callback
            // returns.
            mainHandler.post { request() }
            pendingConnectionRequests.clear()
        }
    }

    /**
     * Waits 1 s, then resends only if still connected; otherwise the queue is kept for the resend
     * that follows the next successful join.
     */
    private fun scheduleBackgroundRetry(fetchHistoryAfterSuccess: Boolean = false) {
        if (isPendingRetryScheduled || isPendingRetryRunning) {
            if (fetchHistoryAfterSuccess) {
                shouldFetchHistoryAfterPendingRetry = true
            }
            Log.i(TAG, "后台重发已在调度或执行中，跳过重复调度")
            return
        }
        if (pendingRetryTasks.isEmpty()) {
            Log.i(TAG, "后台重发队列为空，跳过调度")
            return
        }
        isPendingRetryScheduled = true
        // The scheduled flag is cleared when the runnable fires, before the connection check, so a
        // later failure can schedule again.
        mainHandler.postDelayed({
            isPendingRetryScheduled = false
            if (pendingRetryTasks.isEmpty()) {
                Log.i(TAG, "后台重发执行前队列已为空")
                return@postDelayed
            }
            if (isConnected && state == MarsConnectionState.CONNECTED) {
                retryPendingTasks(fetchHistoryAfterSuccess)
            } else {
                Log.w(TAG, "当前未连接，不执行后台重发，等待重连 JOIN/OPEN 后补发")
            }
        }, 1000L)
    }

    /**
     * Resends queued tasks one at a time: each start records lastRetryTaskId, and onTaskEnd for
     * that id starts the next, so a queue of three tasks takes three round trips.
     */
    private fun retryPendingTasks(fetchHistoryAfterSuccess: Boolean) {
        if (pendingRetryTasks.isEmpty()) return
        if (isPendingRetryRunning) {
            if (fetchHistoryAfterSuccess) {
                shouldFetchHistoryAfterPendingRetry = true
            }
            Log.i(TAG, "pending retry 正在执行，跳过重复触发")
            return
        }
        isPendingRetryRunning = true
        // The flag given to this run replaces any earlier request; finishPendingRetryRun fetches
        // history if it is true.
        shouldFetchHistoryAfterPendingRetry = fetchHistoryAfterSuccess
        Log.i(TAG, "Attempting to retry ${pendingRetryTasks.size} pending tasks, fetchHistoryAfterSuccess=$fetchHistoryAfterSuccess")
        startNextPendingRetryTask()
    }

    private fun startNextPendingRetryTask() {
        val task = pendingRetryTasks.poll()
        if (task == null) {
            finishPendingRetryRun()
            return
        }

        try {
            val originalTaskId = task.taskId
            // The same task object is started again under a new Mars id and cached under it; its
            // old entry was removed when it ended.
            val newTaskId = marsNetService.startTask(task)
            cacheMap[newTaskId] = task
            task.taskId = newTaskId
            // onTaskEnd compares ids with this value to continue or end the chain.
            lastRetryTaskId = newTaskId.toLong()
            Log.i(TAG, "lastRetryTaskId -> $lastRetryTaskId")
            Log.i(
                TAG,
                "Retrying task newTaskId=$newTaskId originalTaskId=$originalTaskId retryCount=${task.retryCount}"
            )
        } catch (e: Exception) {
            // 任务启动失败，重新加入队列
            Log.e(TAG, "Failed to retry task ${task.taskId}: ${e.message}")
            // On a start failure the task goes back into the queue and this run ends, handing over
            // to a delayed retry.
            pendingRetryTasks.add(task)
            val nextFetchHistoryAfterSuccess = shouldFetchHistoryAfterPendingRetry
            lastRetryTaskId = -1L
            isPendingRetryRunning = false
            scheduleBackgroundRetry(nextFetchHistoryAfterSuccess)
        }
    }

    /**
     * Ends the resend chain; if a join asked for history after resending, the fetch starts now.
     */
    private fun finishPendingRetryRun() {
        val fetchHistoryAfterSuccess = shouldFetchHistoryAfterPendingRetry
        lastRetryTaskId = -1L
        isPendingRetryRunning = false
        shouldFetchHistoryAfterPendingRetry = false
        if (fetchHistoryAfterSuccess) {
            onHistoryDataUpdated()
        }
    }

    /**
     * Clears only the in-flight flags; the queued tasks stay for the next join.
     */
    private fun resetPendingRetryRuntimeState() {
        lastRetryTaskId = -1L
        isPendingRetryScheduled = false
        isPendingRetryRunning = false
        shouldFetchHistoryAfterPendingRetry = false
    }

    /**
     * 构造请求数据
     */
    override fun req2Buf(taskID: Int, userContext: Any?): ByteArray {
        val requestTask = resolveTask(userContext, taskID)
        // The session check applies only when the task can be resolved and a session is active,
        // so tasks made before a leave still go out after releaseResources. A task id that is
        // neither in cacheMap nor passed as userContext falls through to the lookups below.
        if (requestTask != null && currentSessionId() != -1L && !belongsToActiveSession(requestTask)) {
            Log.w(
                TAG,
                "Ignoring stale req2Buf taskId=$taskID taskSession=${requestTask.sessionId} activeSession=${currentSessionId()}"
            )
            return ByteArray(0)
        }
        // A task passed as userContext supplies its own data; otherwise the payload is looked up
        // by id, and a missing task or payload sends an empty buffer.
        if (userContext is CGITask) {
            return userContext.data
        }
        val task = cacheMap[taskID]
        if (task == null) {
            Log.e(TAG, "No entry found for taskID: $taskID")
            return ByteArray(0)
        }
        val data = task.data
        if (data == null) {
            Log.e(TAG, "No data available for taskID: $taskID")
            return ByteArray(0)
        }
        return data
    }

    /**
     * 解析响应数据
     */
    override fun buf2Resp(taskID: Int, userContext: Any?, respBuffer: ByteArray?): Int {
        val responseTask = resolveTask(userContext, taskID)
        // Unlike req2Buf, a stale task here is dropped even when no session is active, because
        // belongsToActiveSession is false for -1.
        if (responseTask != null && !belongsToActiveSession(responseTask)) {
            Log.w(
                TAG,
                "Ignoring stale buf2Resp taskId=$taskID taskSession=${responseTask.sessionId} activeSession=${currentSessionId()}"
            )
            // The stale entry is removed and 0 returned without touching the history or join
            // state.
            cacheMap.remove(taskID)
            return 0
        }
        Log.i(TAG,"buf2Resp -> Task ID: $taskID")
        // taskID is matched against the current history and join ids; replies to any other task
        // are ignored and return 0.
        when (taskID) {
            historyDataTaskId -> {
                if (respBuffer != null){
                    // Decoding runs inside this callback, including its wait for the canvas size.
                    onPostDecode(taskID, respBuffer)
                } else {
                    if (isWBStatusAsync()) {
                        delegate?.onServerConnectStatus(MarsServerStatus.DealDataSuc)
                    }
                    // 触发对应的画布无数据处理（房主重新设置尺寸等）
                    delegate?.onWBStatusInitial()
                    Log.i(TAG, "onPostDecode -> 没有历史数据")
                    historyDataCount = -1
                    isHistoryDataLoaded = true
                    closeHistorySyncWindow()
                }
            }
            joinBoardTaskId -> {
                // The join reply is processed only while its task is still cached; otherwise -1 is
                // returned.
                if (!cacheMap.containsKey(taskID)) {
                    Log.w(TAG, "Invalid task ID: $taskID")
                    return -1
                }
                val boardMessage = try {
                    // A corrupt reply is logged and handled like an empty one.
                    respBuffer?.let { BoardMessageOuterClass.BoardMessage.parseFrom(it) }
                } catch (e: InvalidProtocolBufferException) {
                    Log.e(TAG, "buf2Resp -> join reply parsing error: ${e.message}")
                    null
                }
                if (boardMessage != null && boardMessage.content.isNotEmpty()) {
                    Log.w(TAG, "加入房间的返回有内容,一般是版本不对双方的")
                    // A non-empty join reply is queued for the consumer like a push, with
                    // ackHandled false.
                    dataProcessor.produce(boardMessage)
                } else {
                    Log.w(TAG, "加入房间的返回没有内容")
                }
            }
        }
        return 0
    }

    /**
     *  任务结束回调
     */
    override fun onTaskEnd(taskID: Int, userContext: Any?, errType: Int, errCode: Int): Int {
        // Stale tasks are dropped here too, so a failed task from an old session is never queued
        // for resend.
        val endingTask = resolveTask(userContext, taskID)
        if (endingTask != null && !belongsToActiveSession(endingTask)) {
            Log.w(
                TAG,
                "Ignoring stale onTaskEnd taskId=$taskID taskSession=${endingTask.sessionId} activeSession=${currentSessionId()}"
            )
            cacheMap.remove(taskID)
            return 0
        }
        Log.i(TAG,"onTaskEnd -> Task ID: $taskID, ErrType: $errType, ErrCode: $errCode")

        // The upload result is handled before the cache entry is removed. On success only the
        // owner now sends openBoard, since participants joined before uploading; on failure Failed
        // is reported.
        if (taskID == localUploadTaskId && openMode == WhiteboardOpenMode.FROM_LOCAL) {
            if (errType == 0 && errCode == 0) {
                Log.i(TAG, "本地白板数据上传成功")
                isLocalDataUploadSuccess = true
                if (infoModel.isOwner()) {
                    performOpenOrJoinBoard()
                }
            } else {
                // 上传失败
                Log.e(TAG, "本地白板数据上传失败 errType=$errType errCode=$errCode")
                delegate?.onServerConnectStatus(MarsServerStatus.Failed)
            }
        }

        // The task is read before removal, so a failure below can requeue the same object.
        val task = cacheMap[taskID]
        // 此处删除的是taskID 而不是 lastRetryTaskId
        cacheMap.remove(taskID)

        /*任务成功*/
        if (errCode == 0 && errType == 0) {
            if (taskID == joinBoardTaskId) {
                // JOIN 是补发触发点；补发完成后再拉历史混合消息。
                if (pendingRetryTasks.isNotEmpty()) {
                    retryPendingTasks(true)
                } else {
                    onHistoryDataUpdated()
                }
            } else if (taskID.toLong() == lastRetryTaskId) {
                if (pendingRetryTasks.isEmpty()) {
                    finishPendingRetryRun()
                } else {
                    startNextPendingRetryTask()
                }
            }
        } else {
            // History failures use their own retry path and never enter the resend queue.
            if (taskID == historyDataTaskId) {
                handleHistoryFetchFailed(taskID, errType, errCode)
                Log.e(TAG, "onTaskEnd history task failed")
                return 0
            }
            task?.let {
                val isCurrentRetryTask = taskID.toLong() == lastRetryTaskId
                // Join, upload and shutdown tasks are still queued on failure but never trigger a
                // timed resend; they go out only in the resend after the next successful join.
                val allowBackgroundRetry = taskID != joinBoardTaskId && taskID != localUploadTaskId && taskID != shutdownTaskId
                // A task is requeued while retryCount is below 3, so it is sent at most four times
                // in all; after that it is logged and dropped.
                if (it.retryCount < MAX_RETRY_COUNT) {
                    it.retryCount++
                    pendingRetryTasks.add(it)
                    Log.w(TAG, "Task $taskID failed, added to retry queue (attempt ${it.retryCount}/$MAX_RETRY_COUNT)")
                    // 当前失败任务就是正在补发的任务：结束本轮补发，按条件重新调度后台重发。
                    if (isCurrentRetryTask) {
                        val nextFetchHistoryAfterSuccess = shouldFetchHistoryAfterPendingRetry
                        lastRetryTaskId = -1L
                        isPendingRetryRunning = false
                        if (allowBackgroundRetry && isConnected && state == MarsConnectionState.CONNECTED) {
                            scheduleBackgroundRetry(nextFetchHistoryAfterSuccess)
                        } else {
                            Log.w(TAG, "不触发后台重发，等待重连 JOIN/OPEN 后补发或特殊任务自行收口")
                        }
                    } else {
                        if (allowBackgroundRetry && isConnected && state == MarsConnectionState.CONNECTED) {
                            scheduleBackgroundRetry()
                        } else {
                            Log.w(TAG, "不触发后台重发，等待重连 JOIN/OPEN 后补发或特殊任务自行收口")
                        }
                    }
                } else {
                    Log.e(TAG, "Task $taskID exceeded max retry count ($MAX_RETRY_COUNT)")
                    // If the dropped task was the current resend, the chain continues so the rest
                    // of the queue does not stall.
                    if (isCurrentRetryTask) {
                        lastRetryTaskId = -1L
                        if (pendingRetryTasks.isEmpty()) {
                            finishPendingRetryRun()
                        } else {
                            startNextPendingRetryTask()
                        }
                    }
                }
            }
        }

        if (errType != 0 || errCode != 0){
            Log.e(TAG, "onTaskEnd errType != 0 || errCode != 0")
        }
        return 0
    }

    /**
     * 服务器主动推过来的
     */
    override fun onPush(cmdid: Int, taskid: Int, data: ByteArray?) {
        when (cmdid) {
            // Only the normal and screen board push commands are handled; other command ids are
            // ignored.
            CmdID.CMD_ID_PUSH_MESSAGE_VALUE,CmdID.CMD_ID_PUSH_MESSAGE_SCREEN_VALUE -> {
                try {
                    if (data == null) {
                        Log.w(TAG, "onPush -> Received null data")
                        return
                    }

                    val parsedData = data
                    val message = BoardMessageOuterClass.BoardMessage.parseFrom(parsedData)
                    // draw pushes are discarded outright: they are not acked, not queued and do
                    // not change disconnectTime.
                    if (message.action == "draw") return

                    // Every other push sets disconnectTime to its timestamp, so after a reconnect
                    // history is fetched from the latest push received.
                    disconnectTime = message.timestamp

                    // The ack goes out before any buffering, so a push held back during a history
                    // fetch is still acknowledged on arrival.
                    val ackHandled = ackIfNeededOnReceive(message)
                    val event = ProcessingEvent(message = message, ackHandled = ackHandled)

                    // 历史拉取期间缓存 syncActionData，避免推送先于历史数据落地
                    if (message.action == "syncActionData" && isHistorySyncWindow) {
                        pendingSyncActionPushes.add(event)
                        Log.i(
                            TAG,
                            "[history_gate] buffer SYNC_ACTION_DATA during DealData, pending=${pendingSyncActionPushes.size}"
                        )
                        return
                    }
                    // Other pushes, and syncActionData outside a history fetch, go straight to the
                    // consumer, which still holds them until history has loaded.
                    dataProcessor.produce(event.message, event.ackHandled)
                    Log.i(TAG,"收到的消息, -> $message")
                } catch (e: InvalidProtocolBufferException) {
                    Log.e(TAG, "onPush -> Parsing error: ${e.message}")
                } catch (e: Exception) {
                    Log.e(TAG, "onPush -> Unexpected error: ${e.message}")
                }
            }
        }
    }

    /**
     * Malformed JSON or a JSON null gives an empty map, so callers such as the ack lookup get no
     * exception.
     */
    private fun parseJsonContent(json: String): Map<String, Any?> = try {
        gson.fromJson(json, type) ?: emptyMap()
    } catch (e: Exception) {
        Log.e(TAG, "parseJsonContent -> Failed to parse JSON: ${e.message}")
        emptyMap()
    }

    override fun reportConnectInfo(status: Int, longlinkstatus: Int) {
        // Status reports with no active session or during teardown are ignored, so a closing link
        // cannot change the state or reopen the board.
        if (activeConnection == null || state == MarsConnectionState.DISCONNECTING) {
            Log.w(TAG, "Ignoring reportConnectInfo without active session. status=$status longlinkstatus=$longlinkstatus state=$state")
            return
        }
        Log.i(TAG,"reportConnectInfo status -> ${status} longlinkstatus-> ${longlinkstatus} isConnected -> $isConnected")
        // longlinkstatus -1, 0, 1, 2 and 5 are handled as failure with state IDLE, 3 as connecting
        // and 4 as connected; any other value is ignored.
        when (longlinkstatus) {
            -1, 0, 1, 2, 5 -> {
                delegate?.onServerConnectStatus(MarsServerStatus.Failed)
                isConnected = false
                // A drop stops the current resend chain but keeps its queue, which is resent after
                // the next successful join.
                resetPendingRetryRuntimeState()
                state = MarsConnectionState.IDLE
            }
            3 -> {
                delegate?.onServerConnectStatus(MarsServerStatus.Connecting)
                // Connecting also clears isConnected, so the next status 4 opens or joins the
                // board again.
                isConnected = false
                resetPendingRetryRuntimeState()
                state = MarsConnectionState.CONNECTING
            }
            4 -> { // 连接成功
                Log.i(TAG, "Connected to server.")
                delegate?.onServerConnectStatus(MarsServerStatus.Connected)
                // 设置标志位
                hasConnectedStatusReported = true
                // 通知主线程状态变化
                mainHandler.post {
                    // State becomes CONNECTED only when this posted block runs, so a check made
                    // right after reportConnectInfo may still see CONNECTING.
                    state = MarsConnectionState.CONNECTED
                }
                /* 已经进入过房间 -> 不再进入房间 */
                if (!isConnected){
                    Log.i(TAG, "Connected to server -> openWhiteboard.")
                    openWhiteboard();
                } else {
                    Log.i(TAG, "Connected to server -> openWhiteboard -> isConnected 是true.")
                }
            }
        }
    }

    /**
     * Copies the factory's current values into a fixed profile; a blank host is stored as null,
     * which makes requireShortLinkHost fail for this session.
     */
    private fun createConnectionSnapshot(factory: MarsServiceProfileFactory): ConnectionSnapshot {
        val source = factory.createMarsServiceProfile()
        val sessionId = connectionSessionCounter.incrementAndGet()
        val longLinkHost = source.longLinkHost().takeIf { !it.isNullOrBlank() }
        // The port array is cloned, so later changes to the source array do not reach this
        // session.
        val longLinkPorts = source.longLinkPorts().clone()
        val shortLinkPort = source.shortLinkPort()
        val productId = source.productID()
        // 固定本次连接的配置，避免后续外部 factory 变化影响当前会话
        val stableFactory = MarsServiceProfileFactory {
            object : MarsServiceProfile {
                override fun productID(): Short = productId
                override fun longLinkHost(): String? = longLinkHost
                override fun longLinkPorts(): IntArray = longLinkPorts
                override fun shortLinkPort(): Int = shortLinkPort
            }
        }

        return ConnectionSnapshot(
            sessionId = sessionId,
            longLinkHost = longLinkHost,
            longLinkPorts = longLinkPorts,
            shortLinkPort = shortLinkPort,
            productId = productId,
            factory = stableFactory,
        )
    }

    private fun activateConnection(snapshot: ConnectionSnapshot) {
        activeConnection = snapshot
        gFactory = snapshot.factory
        Log.i(
            TAG,
            "activateConnection -> session=${snapshot.sessionId}, host=${snapshot.longLinkHost}, " +
                "ports=${snapshot.longLinkPorts.contentToString()}, shortPort=${snapshot.shortLinkPort}, " +
                "productId=${snapshot.productId.toInt()}"
        )
    }

    private fun requireShortLinkHost(reason: String): String? {
        // The host is the active snapshot's long-link host, so it is null after releaseResources
        // or when the profile had a blank host.
        val host = activeConnection?.longLinkHost?.takeIf { it.isNotBlank() }
        if (host == null) {
            Log.e(
                TAG,
                "$reason host unavailable. activeSession=${currentSessionId()} state=$state"
            )
            return null
        }
        return host
    }

    /**
     * -1 when no connection is active, the value the session checks treat as none.
     */
    private fun currentSessionId(): Long = activeConnection?.sessionId ?: -1L

    private fun resolveTask(userContext: Any?, taskID: Int): CGITask? {
        // A task passed as userContext takes precedence over the cacheMap entry for the same id.
        return if (userContext is CGITask) userContext else cacheMap[taskID]
    }

    private fun belongsToActiveSession(task: CGITask): Boolean {
        val sessionId = currentSessionId()
        // -1 never matches, so with no active session every task counts as stale.
        return sessionId != -1L && task.sessionId == sessionId
    }

    /**
     * Fixed configuration of one connection plus its session id; tasks carry that id so callbacks
     * can be matched to the session.
     */
    private data class ConnectionSnapshot(
        val sessionId: Long,
        val longLinkHost: String?,
        val longLinkPorts: IntArray,
        val shortLinkPort: Int,
        val productId: Short,
        val factory: MarsServiceProfileFactory,
    )

    /**
     * Single consumer thread that paces incoming messages: it waits for a delegate, a ready board
     * and loaded history, then polls one event at a time and sleeps to keep the configured
     * interval.
     */
    private inner class DataProcessor {
        private val dataQueue = LinkedBlockingQueue<ProcessingEvent>()
        private var executorService: ExecutorService? = null
        private var isProcessing = true
        private var processingInterval = 16L // 默认均衡模式

        // 单例线程池（内部维护）
        private fun getOrCreateThreadPool(): ExecutorService {
            Log.i(TAG,"getOrCreateThreadPool 启动")
            // Creates a new single-thread executor when none exists or the old one is shut down or
            // terminated, so start after stop gets a fresh thread.
            if (executorService == null || executorService!!.isShutdown) {
                // 创建单线程池（复用线程）
                this.executorService = Executors.newSingleThreadExecutor()
            }
            if (executorService!!.isTerminated) {
                executorService = Executors.newSingleThreadExecutor()
            }
            return executorService!!
        }

        /**
         * isProcessing is set before submitting, so the new loop does not exit at once after an
         * earlier stop.
         */
        fun start() {
            Log.i(TAG,"DataProcessor 启动")
            isProcessing = true
            getOrCreateThreadPool().execute {
                while (isProcessing) {
                    try {
                        // None of these three checks waits, so until a delegate is set, the board
                        // reports ready and history has loaded, the thread loops without pausing.
                        if (delegate == null){
                            Log.i(TAG, "delegate 为空 ")
                            continue
                        }
                        val isEquip = delegate?.onWhiteboardStatusCheck()
                        if (isEquip == false) continue // 白板状态未就绪时跳过

                        if (!isHistoryDataLoaded) {
                            continue // 跳过，不睡眠，继续检查状态
                        }

                        val startTime = System.currentTimeMillis()
                        // 消费队列数据，设置超时避免阻塞
                        val event = dataQueue.poll(processingInterval, TimeUnit.MILLISECONDS)
                        if (event != null) {
                            processMotionEvent(event) // 实际处理逻辑
                        }
                        // The pause after each event depends on its action; e.g. at 16 ms with 5
                        // ms of processing the thread sleeps 11 ms.
                        val interval = if (event != null) getProcessingInterval(event) else processingInterval

                        // 控制处理间隔
                        val elapsedTime = System.currentTimeMillis() - startTime
                        if (elapsedTime < interval) {
                            Thread.sleep(interval - elapsedTime)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG,"Consumer thread error: ${e.message}")
                    }
                }
            }
        }

        fun stop() {
            // shutdownNow interrupts the consumer; an interrupted sleep or poll throws, the
            // exception is logged, and the loop then rechecks isProcessing.
            isProcessing = false
            executorService?.shutdownNow()
            executorService = null
        }

        fun setProcessingInterval(fps: Int) {
            // fps is clamped to 1..60, so 60 gives 16 ms through integer division and 0 gives 1000
            // ms.
            val realFps = fps.coerceIn(1, 60)
            processingInterval = 1000L / realFps
        }

        private fun getProcessingInterval(event: ProcessingEvent): Long {
            return when {
                // Screen boards are paced at 50 ms per non-laser message, laserPen always gets 8
                // ms, and everything else uses the configured interval.
                whiteboardType == WhiteboardType.Screen && event.message.action != "laserPen" -> 50L
                event.message.action == "laserPen" -> 8L
                else -> processingInterval
            }
        }

        fun produce(message: BoardMessageOuterClass.BoardMessage, ackHandled: Boolean = false) {
            // put on this unbounded queue does not block.
            synchronized(dataQueue) { // 实现生产者逻辑
                dataQueue.put(ProcessingEvent(message = message, ackHandled = ackHandled))
            }
        }

        // 按时序逐条处理，不跳帧
        private fun processMotionEvent(event: ProcessingEvent) { // 处理MotionEvent
            val message = event.message
            val contentMap = parseJsonContent(message.content)

            // Events acked in onPush are not acked again, and joinBoard and laserPen are never
            // acked.
            if (!event.ackHandled && message.action != "joinBoard" && message.action != "laserPen") {
                val ackStr = ContentMapUtils.getInt(contentMap, "ackSeq", 0).toString()
                sendAckPacket(ackStr)
            }
            // Delegate dispatch and the historyDataCount countdown run on the main thread, in the
            // order the events were consumed.
            mainHandler.post {
                delegate?.onMarsMessageActionChanged(
                    message.action,
                    contentMap!!,
                    historyDataCount != -1
                )
                LogCat.i("processMotionEvent -> Action: ${message.action} - content -> ${message.content}")
                Log.i(TAG, "processMotionEvent historyDataCount -> $historyDataCount")
                // Example: a count of 3 reports DealDataSuc after the third dispatched message and
                // resets to -1.
                if (historyDataCount > 0) {
                    historyDataCount--
                    if (historyDataCount == 0) {
                        historyDataCount = -1
                        delegate?.onServerConnectStatus(MarsServerStatus.DealDataSuc)
                    }
                }
            }
        }
    }

    /********************************** 传递相关 **********************************/
    private fun simplifyMotionEventToRelative(event: MotionEvent, screenWidth: Int, screenHeight: Int): SerializedMotionEvent? {
        // 校验参数有效性
        if (screenWidth <= 0 || screenHeight <= 0) {
            Log.e("MotionEvent", "Invalid screen dimensions: width=$screenWidth, height=$screenHeight")
            return null
        }
        if (event.pointerCount <= 0) {
            Log.e("MotionEvent", "Invalid pointer count: ${event.pointerCount}")
            return null
        }

        // 计算主动作指针的相对坐标信息
        val actionIndex = event.actionIndex
        if (actionIndex < 0 || actionIndex >= event.pointerCount) {
            Log.e("MotionEvent", "Invalid actionIndex: $actionIndex")
            return null
        }

        val pointerId = event.getPointerId(actionIndex)
        // Coordinates become fractions of the screen size, so a receiver with another resolution
        // can scale them back; pressure is passed unchanged.
        val x = event.getX(actionIndex) / screenWidth
        val y = event.getY(actionIndex) / screenHeight
        val pressure = if (actionIndex >= 0 && actionIndex < event.pointerCount) {
            event.getPressure(actionIndex)
        } else {
            0f
        }
        Log.i(TAG,"simplifyMotionEventToRelative -> 发送的action -> ${event.action and event.actionMasked}")
        // 构造所有触点数据（相对坐标、压力、触点 ID）
        val simplifiedPointers = (0 until event.pointerCount).map { index ->
            PointerData(
                event.getX(index) / screenWidth,
                event.getY(index) / screenHeight,
                if (index >= 0 && index < event.pointerCount) event.getPressure(index) else 0f,
                event.getPointerId(index)
            )
        }

        // 参数顺序：action, x, y, eventTime, pressure, pointerCount, pointerIndex, pointerId, pointers
        return SerializedMotionEvent(
            event.action,
            x,
            y,
            event.eventTime,
            pressure,
            event.pointerCount,
            actionIndex,
            pointerId,
            simplifiedPointers
        )
    }

    // 接收到SerializedMotionEvent后创建MotionEvent
    fun createMotionEventFromSerialized(
        data: SerializedMotionEvent,
        screenWidth: Int,
        screenHeight: Int,
        xPrecision: Float = 1.0f,
        yPrecision: Float = 1.0f,
        source: Int = InputDevice.SOURCE_TOUCHSCREEN
    ): MotionEvent? {
        // 校验参数有效性
        if (data.pointerCount <= 0 || data.pointers.isEmpty() || data.pointerCount != data.pointers.size) {
            // Rejects data whose pointerCount disagrees with its pointer list, because
            // MotionEvent.obtain takes one id and one coordinate set per pointer.
            Log.e("MotionEvent", "Invalid SerializedMotionEvent: $data")
            return null
        }
        if (screenWidth <= 0 || screenHeight <= 0) {
            Log.e("MotionEvent", "Invalid screen dimensions: width=$screenWidth, height=$screenHeight")
            return null
        }

        try {
            // 触点 ID
            val pointerIds = IntArray(data.pointerCount) { index ->
                data.pointers[index].pointerId
            }

            // 使用 MotionEvent.PointerCoords 配置触点坐标
            val pointerCoords = Array(data.pointerCount) { index ->
                MotionEvent.PointerCoords().apply {
                    // Scales back to this screen: relativeX 0.5 on a 1440-pixel-wide screen gives
                    // x=720.
                    x = data.pointers[index].relativeX * screenWidth
                    y = data.pointers[index].relativeY * screenHeight
                    pressure = data.pointers[index].pressure
                }
            }

            // 分解 `action`
            val actionMasked = data.action and MotionEvent.ACTION_MASK // 提取主动作类型
            // The pointer index comes from the serialized pointerIndex, not from the index bits of
            // the stored action.
            val actionIndex = data.pointerIndex

            // 调整 ACTION_POINTER_DOWN/UP 的 `action` 参数
            val constructedAction = when (actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    // Puts the pointer index back into the action: pointer 1 with
                    // ACTION_POINTER_DOWN (5) gives (1 shl 8) or 5 = 261.
                    actionIndex shl MotionEvent.ACTION_POINTER_INDEX_SHIFT or actionMasked
                }
                else -> data.action
            }

            // 创建 MotionEvent
            return MotionEvent.obtain(
                /* downTime = */ data.eventTime,
                /* eventTime = */ data.eventTime,
                /* action = */ constructedAction,
                /* pointerCount = */ data.pointerCount,
                /* pointerIds = */ pointerIds,
                /* pointerCoords = */ pointerCoords,
                /* metaState = */ 0,
                /* xPrecision = */ xPrecision,
                /* yPrecision = */ yPrecision,
                /* deviceId = */ 0,
                /* edgeFlags = */ 0,
                /* source = */ source,
                /* flags = */ 0
            )
        } catch (e: Exception) {
            Log.e("MotionEvent", "Failed to create MotionEvent from SerializedMotionEvent: ${e.message}")
        }

        return null
    }

    fun mapToSerializedMotionEvent(map: Map<String, Any>): SerializedMotionEvent? {
        return try {
            // 转换 Map 到 SerializedMotionEvent
            val gson = Gson()
            // Converts the loosely typed map by writing it to JSON and reading it back as
            // SerializedMotionEvent, so the map's keys must match that class's field names.
            val result = gson.fromJson(gson.toJson(map), SerializedMotionEvent::class.java)
            // 验证反序列化的数据是否有效
            if (result.pointerCount == result.pointers.size && result.pointerCount > 0) {
                result
            } else {
                Log.e("MotionEvent", "Deserialized SerializedMotionEvent is invalid: $result")
                null
            }
        } catch (e: Exception) {
            // Handle deserialization error
            Log.e("MotionEvent", "Failed to deserialize SerializedMotionEvent: ${e.message}")
            null
        }
    }

    fun serializeMotionEvent(event: MotionEvent): ByteArray {
        val parcel = Parcel.obtain()
        try {
            // recycle in finally returns the parcel to the pool even if writing fails.
            event.writeToParcel(parcel, 0)
            return parcel.marshall()
        } finally {
            parcel.recycle()
        }
    }

    fun deserializeMotionEvent(data: ByteArray): MotionEvent? {
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(data, 0, data.size)
            // The read position must be rewound to 0 after unmarshall, or createFromParcel would
            // start reading at the end of the data.
            parcel.setDataPosition(0)
            MotionEvent.CREATOR.createFromParcel(parcel)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            parcel.recycle()
        }
    }
}
