/*
 * Stand-in for the chat service, used by the start (StartApp) and the tests. It runs on the JDK's
 * HTTP server on a free loopback port in the same JVM, keeps its state in memory and computes
 * every answer from the request. The model behind chat and images and the payment gateway are not
 * rebuilt: replies and images are made from the input, and checkout never completes. Plans live
 * in plans.json beside this file; new accounts get what seed.json lists (the system property
 * ralviren.stub.seedFile names another seed file).
 */
package ir.ralviren.chat.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ir.ralviren.chat.data.auth.AuthRequest
import ir.ralviren.chat.data.auth.AuthResponse
import ir.ralviren.chat.data.billing.BillingPlanDto
import ir.ralviren.chat.data.billing.BillingPlansResponse
import ir.ralviren.chat.data.billing.BillingSummaryDto
import ir.ralviren.chat.data.billing.CheckoutRequest
import ir.ralviren.chat.data.billing.CheckoutResponse
import ir.ralviren.chat.data.chat.AppendMessageRequest
import ir.ralviren.chat.data.chat.AppendMessageResponse
import ir.ralviren.chat.data.chat.ChatHistoryCodec
import ir.ralviren.chat.data.chat.ChatRequest
import ir.ralviren.chat.data.chat.ChatResponse
import ir.ralviren.chat.data.chat.ChatSyncResponse
import ir.ralviren.chat.data.chat.CreateThreadRequest
import ir.ralviren.chat.data.chat.CreateThreadResponse
import ir.ralviren.chat.data.chat.DeleteThreadResponse
import ir.ralviren.chat.data.chat.ImageGenerateRequest
import ir.ralviren.chat.data.chat.ImageGenerateResponse
import ir.ralviren.chat.data.chat.ImprovePromptRequest
import ir.ralviren.chat.data.chat.ImprovePromptResponse
import ir.ralviren.chat.data.chat.ManagedModelDto
import ir.ralviren.chat.data.chat.MessageEntity
import ir.ralviren.chat.data.chat.MessageImageCodec
import ir.ralviren.chat.data.chat.ModelAccessResponse
import ir.ralviren.chat.data.chat.QuotaErrorBody
import ir.ralviren.chat.data.chat.SyncMessageDto
import ir.ralviren.chat.data.chat.SyncProjectDto
import ir.ralviren.chat.data.chat.SyncThreadDto
import ir.ralviren.chat.data.chat.UpdateThreadResponse
import ir.ralviren.chat.data.usage.UsageByModelDto
import ir.ralviren.chat.data.usage.UsageDetailBlockDto
import ir.ralviren.chat.data.usage.UsageDetailDto
import ir.ralviren.chat.data.usage.UsageEventDto
import ir.ralviren.chat.data.usage.UsageResponse
import ir.ralviren.chat.data.user.LogoutResponse
import ir.ralviren.chat.data.user.MeResponse
import ir.ralviren.chat.data.user.MeUserDto
import ir.ralviren.chat.data.user.MemoryPatchRequest
import ir.ralviren.chat.data.user.MemoryUpdateResponse
import ir.ralviren.chat.data.user.ReferralDto
import ir.ralviren.chat.data.user.ReferralGiftBalanceDto
import ir.ralviren.chat.data.user.ReferralStatsDto
import ir.ralviren.chat.data.user.UserMemoryDto
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object StubServer {
    private const val DATA_DIR = "stubs/ir/ralviren/chat/stub"
    private const val SESSION_COOKIE = "sid"
    private const val SESSION_SECONDS = 30L * 24 * 3600

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var server: HttpServer? = null
    private var baseUrl = ""
    private var counter = 0
    internal val users = mutableMapOf<String, StubUser>()
    private val sessions = mutableMapOf<String, String>()
    private val images = mutableMapOf<String, ByteArray>()
    private val checkouts = mutableMapOf<String, Pair<BillingPlanDto, String>>()

    private val data: PlansData by lazy { json.decodeFromString(File("$DATA_DIR/plans.json").readText()) }
    internal val plans: List<BillingPlanDto> by lazy { data.plans.map { json.decodeFromJsonElement<BillingPlanDto>(it) } }
    private val access: Map<String, PlanAccess> by lazy {
        data.plans.map { json.decodeFromJsonElement<PlanAccess>(it) }.associateBy { it.id }
    }

    /** Starts the server once and returns its base URL, e.g. http://127.0.0.1:40123. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            System.setProperty("java.awt.headless", "true")
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            http.executor = Executors.newCachedThreadPool { r -> Thread(r, "chat-stand-in").apply { isDaemon = true } }
            http.createContext("/") { handle(it) }
            http.start()
            server = http
            baseUrl = "http://127.0.0.1:${http.address.port}"
        }
        return baseUrl
    }

    internal class StubUser(val id: String, val phone: String, var password: String, val referredBy: String?) {
        val createdAt: Instant = Instant.now()
        var planId = "free"
        var planExpiresAt: Instant? = null
        var memory = UserMemoryDto()
        val projects = mutableListOf<SyncProjectDto>()
        val threads = mutableMapOf<String, SyncThreadDto>()
        val messages = mutableMapOf<String, MutableList<SyncMessageDto>>()
        val events = mutableListOf<UsageEventDto>()
        val referralCode get() = "R" + id.removePrefix("u-").padStart(5, '0')
    }

    @Serializable
    private class PlansData(
        val autoModel: String,
        val premiumModel: String,
        val imageModel: String,
        val referralRewardTokens: Int = 0,
        val models: List<StubModel>,
        val plans: List<JsonObject>,
    )

    @Serializable
    private class StubModel(
        val id: String,
        val label: String,
        val kind: String = "chat",
        val tomanPer1kTokens: Int = 0,
        val tokensPerImage: Int = 0,
    )

    @Serializable
    private class PlanAccess(val id: String, val models: List<String> = emptyList(), val capabilities: List<String> = emptyList())

    @Serializable
    private class SeedThread(
        val id: String,
        val projectId: String? = null,
        val title: String,
        val pinned: Boolean = false,
        val messages: List<SyncMessageDto> = emptyList(),
    )

    @Serializable
    private class Seed(val projects: List<SyncProjectDto> = emptyList(), val threads: List<SeedThread> = emptyList())

    private class Reply(val status: Int, val body: ByteArray, val type: String, val cookie: String? = null)

    /** Thrown to end a request early with the given reply. */
    private class Refusal(val reply: Reply) : Exception()

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(this) { route(ex.requestMethod, ex.requestURI.path, body, sessionOf(ex)) }
        } catch (r: Refusal) {
            r.reply
        } catch (e: Exception) {
            error(400, "BAD_REQUEST", e.message ?: e.javaClass.simpleName)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        reply.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun sessionOf(ex: HttpExchange): String? = ex.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(';') }
        .map { it.trim() }
        .firstOrNull { it.startsWith("$SESSION_COOKIE=") }
        ?.substringAfter('=')

    private fun route(method: String, path: String, body: String, session: String?): Reply {
        val user = session?.let { sessions[it] }?.let { users[it] }
        val segments = path.trim('/').split('/')
        return when {
            method == "POST" && path == "/api/auth/register" -> register(json.decodeFromString(body))
            method == "POST" && path == "/api/auth/login" -> login(json.decodeFromString(body))
            method == "POST" && path == "/api/chat/export" -> export(json.parseToJsonElement(body).jsonObject)
            method == "GET" && path.startsWith("/api/images/files/") ->
                images[segments.last().removeSuffix(".png")]?.let { Reply(200, it, "image/png") }
                    ?: error(404, "NOT_FOUND", path)
            method == "GET" && segments.size == 3 && path.startsWith("/billing/pay/") -> paymentPage(segments[2])
            path == "/settings/security" -> securityPage(method, body, user)
            path.startsWith("/api/") && user == null -> error(401, "UNAUTHORIZED", "ابتدا وارد حساب شوید.")
            user == null -> error(404, "NOT_FOUND", path)
            method == "POST" && path == "/api/auth/logout" -> {
                session?.let(sessions::remove)
                reply(LogoutResponse(ok = true)).withCookie("$SESSION_COOKIE=; Path=/; Max-Age=0")
            }
            method == "GET" && path == "/api/me" -> reply(MeResponse(user = meUser(user), referral = referral(user)))
            method == "PATCH" && path == "/api/user/memory" -> updateMemory(user, json.decodeFromString(body))
            method == "GET" && path == "/api/model-access" -> modelAccess(user)
            method == "POST" && path == "/api/chat" -> chat(user, json.decodeFromString(body))
            method == "POST" && path == "/api/images" -> generateImage(user, json.decodeFromString(body))
            method == "POST" && path == "/api/prompt/improve" -> improvePrompt(json.decodeFromString(body))
            method == "GET" && path == "/api/chat/sync" -> reply(
                ChatSyncResponse(
                    projects = user.projects,
                    threads = user.threads.values.sortedByDescending { it.updatedAt },
                    messages = user.messages,
                ),
            )
            method == "POST" && path == "/api/chat/threads" -> createThread(user, json.decodeFromString(body))
            method == "POST" && segments.size == 5 && path.startsWith("/api/chat/threads/") && segments[4] == "messages" ->
                appendMessage(user, segments[3], json.decodeFromString(body))
            segments.size == 4 && path.startsWith("/api/chat/threads/") && method == "PATCH" ->
                updateThread(user, segments[3], json.parseToJsonElement(body).jsonObject)
            segments.size == 4 && path.startsWith("/api/chat/threads/") && method == "DELETE" -> {
                threadOf(user, segments[3])
                user.threads.remove(segments[3])
                user.messages.remove(segments[3])
                reply(DeleteThreadResponse(ok = true))
            }
            method == "GET" && path == "/api/user/usage" -> usage(user)
            method == "GET" && path == "/api/billing/summary" -> summary(user)
            method == "GET" && path == "/api/billing/plans" -> reply(BillingPlansResponse(plans))
            method == "POST" && path == "/api/billing/plans" -> checkout(user, json.decodeFromString(body))
            else -> error(404, "NOT_FOUND", "$method $path")
        }
    }

    private inline fun <reified T> reply(value: T, status: Int = 200) =
        Reply(status, json.encodeToString(value).toByteArray(), "application/json; charset=utf-8")

    private fun Reply.withCookie(cookie: String) = Reply(status, body, type, cookie)

    private fun error(status: Int, code: String, message: String) =
        reply(buildJsonObject { put("error", code); put("message", message) }, status)

    private fun refuse(status: Int, code: String, message: String): Nothing = throw Refusal(error(status, code, message))

    private fun nextId(prefix: String) = "$prefix-${++counter}"

    // Auth

    private fun register(req: AuthRequest): Reply {
        val phone = req.phone.trim()
        if (phone.isEmpty() || req.password.isBlank()) return reply(AuthResponse(ok = false, error = "شماره و رمز عبور الزامی است."))
        if (phone in users) return reply(AuthResponse(ok = false, error = "این شماره قبلاً ثبت شده است."))
        val user = StubUser(nextId("u"), phone, req.password, req.referralCode?.takeIf { it.isNotBlank() })
        seed(user)
        users[phone] = user
        return signIn(user)
    }

    private fun login(req: AuthRequest): Reply {
        val user = users[req.phone.trim()]
        if (user == null || user.password != req.password) {
            return reply(AuthResponse(ok = false, error = "شماره یا رمز عبور نادرست است."))
        }
        return signIn(user)
    }

    /** The session cookie has a Max-Age, so the app keeps it as a persistent cookie. */
    private fun signIn(user: StubUser): Reply {
        val sid = UUID.randomUUID().toString()
        sessions[sid] = user.phone
        return reply(AuthResponse(ok = true, phone = user.phone, role = "user"))
            .withCookie("$SESSION_COOKIE=$sid; Path=/; Max-Age=$SESSION_SECONDS; HttpOnly")
    }

    private fun seed(user: StubUser) {
        val file = File(System.getProperty("ralviren.stub.seedFile", "$DATA_DIR/seed.json"))
        val seed = json.decodeFromString<Seed>(file.readText())
        user.projects += seed.projects
        val now = Instant.now()
        seed.threads.forEachIndexed { i, t ->
            val preview = t.messages.lastOrNull()?.let { previewOf(it.content) } ?: ""
            user.threads[t.id] = SyncThreadDto(t.id, t.projectId, t.title, preview, t.pinned, now.minusSeconds(60L * i).toString())
            user.messages[t.id] = t.messages.toMutableList()
        }
    }

    // Account

    private fun meUser(user: StubUser) = MeUserDto(
        id = user.id,
        phone = user.phone,
        planId = user.planId,
        role = "user",
        planExpiresAt = user.planExpiresAt?.toString(),
        tokensUsedThisPeriod = periodEvents(user).sumOf { it.units },
        createdAt = user.createdAt.toString(),
        memory = user.memory,
    )

    private fun referral(user: StubUser): ReferralDto {
        val referred = users.values.count { it.referredBy == user.referralCode }
        val granted = referred * data.referralRewardTokens
        return ReferralDto(
            code = user.referralCode,
            shareUrl = "$baseUrl/?ref=${user.referralCode}",
            rewardTokens = data.referralRewardTokens,
            stats = ReferralStatsDto(signupRewards = referred, totalGranted = granted, successfulReferrals = referred),
            giftBalance = ReferralGiftBalanceDto(remaining = granted, totalGiftRemaining = granted),
        )
    }

    private fun updateMemory(user: StubUser, patch: MemoryPatchRequest): Reply {
        val m = user.memory
        user.memory = UserMemoryDto(
            globalInstructions = patch.globalInstructions ?: m.globalInstructions,
            bio = patch.bio ?: m.bio,
            profession = patch.profession ?: m.profession,
            interests = patch.interests ?: m.interests,
            preferences = patch.preferences ?: m.preferences,
        )
        return reply(MemoryUpdateResponse(user.memory))
    }

    // Plans, models and quota

    private fun planOf(user: StubUser) = plans.first { it.id == user.planId }

    private fun modelById(id: String) = data.models.first { it.id == id }

    private fun modelAccess(user: StubUser): Reply {
        val plan = planOf(user)
        val allowed = access.getValue(plan.id)
        return reply(
            ModelAccessResponse(
                models = allowed.models.map { modelById(it).let { m -> ManagedModelDto(m.id, m.label, m.kind) } },
                allowedCapabilities = allowed.capabilities,
                premiumEnabled = plan.premiumEnabled,
                planId = plan.id,
            ),
        )
    }

    /** The model a request runs on, or a refusal when the user's plan doesn't allow the pick. */
    private fun pickModel(user: StubUser, mode: String?, model: String?, kind: String): StubModel {
        val plan = planOf(user)
        val fallback = if (kind == "image") data.imageModel else data.autoModel
        return when (mode) {
            "premium" -> {
                if (!plan.premiumEnabled) refuse(403, "PREMIUM_NOT_ALLOWED", "Premium در پلن فعلی شما فعال نیست.")
                modelById(if (kind == "image") data.imageModel else data.premiumModel)
            }
            "manual" -> {
                if (model == null) return modelById(fallback)
                val picked = data.models.find { it.id == model }
                if (picked == null || model !in access.getValue(plan.id).models || (picked.kind == "image") != (kind == "image")) {
                    refuse(403, "MODEL_NOT_ALLOWED", "مدل «$model» در پلن فعلی شما فعال نیست.")
                }
                picked
            }
            else -> modelById(fallback)
        }
    }

    private fun periodStart(): Instant = YearMonth.now(ZoneOffset.UTC).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC)

    private fun periodEnd(): Instant = YearMonth.now(ZoneOffset.UTC).plusMonths(1).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC)

    private fun periodEvents(user: StubUser) = user.events.filter { !Instant.parse(it.createdAt).isBefore(periodStart()) }

    private fun checkQuota(user: StubUser) {
        val used = periodEvents(user).sumOf { it.units }
        if (used < planOf(user).tokenQuota) return
        val retryAt = periodEnd()
        throw Refusal(
            reply(
                QuotaErrorBody(
                    error = "سقف توکن پلن شما در این دوره تمام شده است.",
                    code = "QUOTA_EXCEEDED",
                    retryAt = retryAt.toString(),
                    retryAfterSeconds = Duration.between(Instant.now(), retryAt).seconds.toInt(),
                    window = "month",
                    dimension = "tokens",
                ),
                429,
            ),
        )
    }

    private fun record(user: StubUser, kind: String, mode: String?, model: StubModel, tokens: Int) {
        user.events += UsageEventDto(
            id = nextId("e"),
            kind = kind,
            mode = mode ?: "auto",
            model = model.id,
            units = tokens,
            userChargeToman = ceil(tokens * model.tomanPer1kTokens / 1000.0).toInt(),
            createdAt = Instant.now().toString(),
        )
    }

    // Chat

    private fun chat(user: StubUser, req: ChatRequest): Reply {
        val model = pickModel(user, req.mode, req.model, "chat")
        val allowed = access.getValue(user.planId).capabilities
        val denied = req.capabilities.orEmpty().filter { it !in allowed } +
            listOfNotNull("analyze_file".takeIf { !req.attachments.isNullOrEmpty() && it !in allowed })
        if (denied.isNotEmpty()) {
            refuse(403, "CAPABILITY_NOT_ALLOWED", "ابزار ${denied.distinct().joinToString("، ")} در پلن فعلی شما فعال نیست.")
        }
        checkQuota(user)
        val text = req.message.trim()
        val answer = StubModelReply.compose(model.label, req)
        val thread = user.threads[req.thread_id] ?: SyncThreadDto(
            id = req.thread_id ?: nextId("t"),
            projectId = req.project_id?.takeIf { id -> user.projects.any { it.id == id } },
            title = text.take(40),
            updatedAt = Instant.now().toString(),
        )
        val messages = user.messages.getOrPut(thread.id) { mutableListOf() }
        // A chat's first message names it.
        val title = if (messages.isEmpty()) text.take(40).ifBlank { thread.title } else thread.title
        // The history is the chat as the device holds it: stored messages past the longest run
        // from the start that gives the same history were cut there (an edit), so they go too.
        val history = req.history.orEmpty()
        val stored = messages.map { MessageEntity(it.id, thread.id, it.role, it.content) }
        (stored.size downTo 0).firstOrNull { n -> ChatHistoryCodec.buildPayload(stored.take(n)) == history }
            ?.let { kept -> messages.subList(kept, messages.size).clear() }
        messages += SyncMessageDto(req.user_message_id ?: nextId("m"), "user", text)
        messages += SyncMessageDto(nextId("m"), "assistant", answer)
        user.threads[thread.id] = thread.copy(title = title, preview = previewOf(answer), updatedAt = Instant.now().toString())
        val sent = text.length + req.instructions.orEmpty().length + history.sumOf { it.content.length }
        record(user, "text", req.mode, model, ceil((sent + answer.length) / 4.0).toInt())
        return reply(ChatResponse(response = answer))
    }

    private fun generateImage(user: StubUser, req: ImageGenerateRequest): Reply {
        if ("create_image" !in access.getValue(user.planId).capabilities) {
            refuse(403, "GATEWAY_IMAGE_NOT_ALLOWED", "تولید تصویر در پلن فعلی شما فعال نیست.")
        }
        val model = pickModel(user, req.mode, req.model, "image")
        checkQuota(user)
        val prompt = req.prompt.trim().replace(Regex("\\s+"), " ")
        val id = UUID.randomUUID().toString()
        images[id] = StubMedia.png(prompt)
        record(user, "image", req.mode, model, model.tokensPerImage)
        return reply(ImageGenerateResponse(image_url = "/api/images/files/$id.png", revised_prompt = prompt, model = model.id))
    }

    private fun improvePrompt(req: ImprovePromptRequest): Reply {
        val text = req.text.trim().replace(Regex("\\s+"), " ")
        val words = text.split(' ').filter { it.isNotEmpty() }
        val hasFormat = listOf("فهرست", "جدول", "بند", "خلاصه", "مرحله", "کلمه", "واژه").any { text.contains(it) }
        val hasEnd = text.lastOrNull() in listOf('.', '؟', '?', '!', ':')
        val reasons = buildList {
            if (words.size < 6) add("پرامپت کوتاه است (${words.size} واژه)؛ زمینه و هدف را بنویسید.")
            if (!hasFormat) add("قالب یا اندازهٔ پاسخ مشخص نشده است.")
            if (!hasEnd) add("جمله پایان روشنی ندارد.")
        }
        val improved = buildString {
            append(text)
            if (!hasEnd) append('.')
            if (words.size < 6) append(" زمینه، هدف و مخاطب «${words.joinToString(" ")}» را در نظر بگیر.")
            if (!hasFormat) append(" پاسخ را در چند بند کوتاه و یک خلاصهٔ پایانی بنویس.")
        }
        return reply(ImprovePromptResponse(weak = reasons.isNotEmpty(), improved = improved, reasons = reasons))
    }

    // Threads

    private fun previewOf(content: String) = MessageImageCodec.decode(content).second.replace('\n', ' ').take(80)

    private fun threadOf(user: StubUser, id: String) = user.threads[id] ?: refuse(404, "THREAD_NOT_FOUND", "گفتگو پیدا نشد.")

    private fun checkProject(user: StubUser, projectId: String?) {
        if (projectId != null && user.projects.none { it.id == projectId }) refuse(400, "PROJECT_NOT_FOUND", "پروژه پیدا نشد.")
    }

    private fun createThread(user: StubUser, req: CreateThreadRequest): Reply {
        checkProject(user, req.projectId)
        val id = req.id?.takeIf { it.isNotBlank() && it !in user.threads } ?: nextId("t")
        val thread = SyncThreadDto(id, req.projectId, req.title, req.preview, updatedAt = Instant.now().toString())
        user.threads[id] = thread
        user.messages[id] = mutableListOf()
        return reply(CreateThreadResponse(thread))
    }

    private fun appendMessage(user: StubUser, threadId: String, req: AppendMessageRequest): Reply {
        val thread = threadOf(user, threadId)
        val message = SyncMessageDto(req.id ?: nextId("m"), req.role, req.content)
        user.messages.getOrPut(threadId) { mutableListOf() } += message
        val updated = thread.copy(preview = previewOf(req.content), updatedAt = Instant.now().toString())
        user.threads[threadId] = updated
        return reply(AppendMessageResponse(message, updated))
    }

    /** A title key renames; a projectId key moves the chat, a null value out of any project. */
    private fun updateThread(user: StubUser, threadId: String, body: JsonObject): Reply {
        var thread = threadOf(user, threadId)
        body["title"]?.takeIf { it != JsonNull }?.jsonPrimitive?.content?.trim()?.takeIf { it.isNotEmpty() }?.let {
            thread = thread.copy(title = it)
        }
        if ("projectId" in body) {
            val projectId = body.getValue("projectId").takeIf { it != JsonNull }?.jsonPrimitive?.content
            checkProject(user, projectId)
            thread = thread.copy(projectId = projectId)
        }
        thread = thread.copy(updatedAt = Instant.now().toString())
        user.threads[threadId] = thread
        return reply(UpdateThreadResponse(thread))
    }

    // Usage and billing

    private fun usage(user: StubUser): Reply {
        val plan = planOf(user)
        val events = periodEvents(user)
        val used = events.sumOf { it.units }
        val remaining = (plan.tokenQuota - used).coerceAtLeast(0)
        val byModel = events.groupBy { it.model ?: "" }.map { (model, list) ->
            UsageByModelDto(
                model = model,
                tokensUsed = list.sumOf { it.units },
                estimatedCostToman = list.sumOf { it.userChargeToman },
                requestCount = list.size,
            )
        }.sortedByDescending { it.tokensUsed }
        val period = "${periodStart().toString().take(10)} تا ${periodEnd().toString().take(10)}"
        return reply(
            UsageResponse(
                UsageDetailDto(
                    used = used,
                    quota = plan.tokenQuota,
                    remaining = remaining,
                    percent = if (plan.tokenQuota > 0) Math.round(used * 1000.0 / plan.tokenQuota) / 10.0 else 0.0,
                    planId = plan.id,
                    detail = UsageDetailBlockDto(period, used, plan.tokenQuota, remaining, byModel, events.reversed().take(20)),
                ),
            ),
        )
    }

    private fun summary(user: StubUser): Reply {
        val plan = planOf(user)
        val used = periodEvents(user).sumOf { it.units }
        return reply(
            BillingSummaryDto(
                planId = plan.id,
                planName = plan.name,
                planExpiresAt = user.planExpiresAt?.toString(),
                tokenQuota = plan.tokenQuota,
                tokensUsed = used,
                tokensRemaining = (plan.tokenQuota - used).coerceAtLeast(0),
            ),
        )
    }

    /** Makes a checkout whose payment page never completes, so the plan stays as it is. */
    private fun checkout(user: StubUser, req: CheckoutRequest): Reply {
        val plan = plans.find { it.id == req.planId }
        val refusal = when {
            plan == null -> "پلن «${req.planId}» وجود ندارد."
            plan.priceMonthly <= 0 -> "پلن «${plan.name}» نیازی به پرداخت ندارد."
            plan.id == user.planId -> "پلن «${plan.name}» هم‌اکنون فعال است."
            else -> null
        }
        if (plan == null || refusal != null) return reply(CheckoutResponse(error = refusal))
        val id = nextId("co")
        checkouts[id] = plan to user.phone
        return reply(
            CheckoutResponse(
                checkoutId = id,
                redirectUrl = "$baseUrl/billing/pay/$id",
                amountToman = plan.priceMonthly,
                planName = plan.name,
            ),
        )
    }

    // Pages and documents

    private fun page(status: Int, title: String, body: String) =
        Reply(status, StubMedia.html(title, body).toByteArray(), "text/html; charset=utf-8")

    private fun paymentPage(id: String): Reply {
        val (plan, phone) = checkouts[id] ?: return page(404, "پرداخت", "<p>پرداخت «${StubMedia.escape(id)}» پیدا نشد.</p>")
        return page(
            200,
            "پرداخت",
            "<h1>پرداخت انجام نشد</h1><p>پرداخت ${plan.priceMonthly} تومان برای پلن «${StubMedia.escape(plan.name)}» " +
                "(حساب ${StubMedia.escape(phone)}) تکمیل نشد و پلن تغییری نکرد.</p>",
        )
    }

    /** A form that changes the account's password; a signed-in user's phone is filled in. */
    private fun securityPage(method: String, body: String, user: StubUser?): Reply {
        val form = "<form method=\"post\" action=\"/settings/security\">" +
            "<p><label>شماره <input name=\"phone\" value=\"${StubMedia.escape(user?.phone ?: "")}\"></label></p>" +
            "<p><label>رمز فعلی <input type=\"password\" name=\"current\"></label></p>" +
            "<p><label>رمز جدید <input type=\"password\" name=\"next\"></label></p>" +
            "<p><button type=\"submit\">تغییر رمز</button></p></form>"
        if (method != "POST") return page(200, "امنیت حساب", "<h1>تغییر رمز عبور</h1>$form")
        val fields = body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val target = users[fields["phone"].orEmpty().trim()]
        val next = fields["next"].orEmpty()
        val (status, message) = when {
            target == null || target.password != fields["current"] -> 403 to "شماره یا رمز فعلی نادرست است."
            next.isBlank() -> 400 to "رمز جدید الزامی است."
            else -> {
                target.password = next
                200 to "رمز عبور تغییر کرد."
            }
        }
        return page(status, "امنیت حساب", "<h1>تغییر رمز عبور</h1><p>$message</p>$form")
    }

    private fun export(req: JsonObject): Reply {
        val format = req["format"]?.jsonPrimitive?.content
        val content = req["content"]?.jsonPrimitive?.content.orEmpty()
        val filename = req["filename"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() } ?: "export"
        val title = filename.substringBeforeLast('.')
        return when (format) {
            "html" -> Reply(200, StubMedia.html(title, StubMedia.paragraphs(content)).toByteArray(), "text/html; charset=utf-8")
            "doc" -> Reply(200, StubMedia.html(title, StubMedia.paragraphs(content), word = true).toByteArray(), "application/msword")
            "pdf" -> Reply(200, StubMedia.pdf(title, content), "application/pdf")
            else -> error(400, "UNSUPPORTED_FORMAT", "قالب «${format ?: ""}» پشتیبانی نمی‌شود.")
        }
    }
}
