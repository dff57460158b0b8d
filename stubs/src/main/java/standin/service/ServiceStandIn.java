// Stand-in for the AI service (not the real one): its OAuth device sign-in server, the
// creative-apps API and the update manifest, on loopback only. Accounts, workspaces, the starting
// balance, the price table and the manifest version come from a data file; every result is
// computed from the request (see Media and Designer).
package standin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceStandIn implements AutoCloseable {
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    private static final Pattern JOB = Pattern.compile("/creative-apps/jobs/([A-Za-z0-9_-]+)");
    private static final Pattern CONFIRM = Pattern.compile("/creative-apps/uploads/([A-Za-z0-9_-]+)/confirm");
    private static final Pattern FRAMES = Pattern.compile("/creative-apps/video-frames/([A-Za-z0-9_-]+)");
    private static final Pattern UPLOAD = Pattern.compile("/uploads/([A-Za-z0-9_-]+)");
    private static final Pattern FILE = Pattern.compile("/files/([A-Za-z0-9_.-]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final String manifestVersion;
    private final JsonObject auth;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Price> prices = new LinkedHashMap<>();

    private final Object lock = new Object();
    private final Map<String, Device> devicesByCode = new HashMap<>();
    private final Map<String, Device> devicesByUserCode = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<Job> jobs = new ArrayList<>();
    private final Map<String, Job> jobsById = new HashMap<>();
    private final Map<String, VideoInput> videoInputs = new HashMap<>();
    private final Map<String, JsonObject> frameJobs = new HashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private double lastCreatedAt;

    // ------------------------------------------------------------------ data

    private static final class Account {
        String id, name, username, displayName, email, planType;
        final List<Workspace> workspaces = new ArrayList<>();
        Workspace selected;
    }

    private static final class Workspace {
        String id, name, type, userRole, planType;
        double credits;
    }

    private record Price(String media, double credits, double perSecond) {
        double cost(JsonObject params) {
            double seconds = params.has("duration") && params.get("duration").isJsonPrimitive() ? params.get("duration").getAsDouble() : 0;
            return credits + perSecond * seconds;
        }
    }

    private static final class Device {
        String deviceCode, userCode, clientId;
        long expiresAt;
        Account approvedBy;
        boolean issued;
    }

    private record Token(Account account, long expiresAt) {
    }

    private static final class Upload {
        String id, mediaType, sig;
        Account owner;
        byte[] bytes;
        boolean confirmed;
        BufferedImage image;
    }

    private static final class Job {
        String id, type, media, prompt, status, failReason, resultUrl, minResultUrl, rawUrl, rawType, videoInputId, text;
        Account owner;
        Workspace workspace;
        JsonObject params;
        double createdAt, cost;
        BufferedImage image;
    }

    private record VideoInput(Account owner, Media.Clip clip) {
    }

    private record StoredFile(byte[] bytes, String contentType) {
    }

    /** An error answered as JSON: {"message": ...} for the API, {"error", "error_description"} for OAuth. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String oauthError;

        Failure(int status, String message) {
            this(status, null, message);
        }

        Failure(int status, String oauthError, String message) {
            super(message);
            this.status = status;
            this.oauthError = oauthError;
        }
    }

    // ------------------------------------------------------------------ start / stop

    private ServiceStandIn(int port, Path dataFile, String versionOverride) throws IOException {
        System.setProperty("java.awt.headless", "true");
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        manifestVersion = versionOverride != null ? versionOverride : req(data, "manifestVersion");
        auth = data.has("auth") ? data.getAsJsonObject("auth") : new JsonObject();
        double startingBalance = data.get("startingBalance").getAsDouble();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = new Account();
            account.id = req(a, "id");
            account.name = opt(a, "name");
            account.username = opt(a, "username");
            account.displayName = opt(a, "display_name");
            account.email = opt(a, "email");
            account.planType = opt(a, "plan_type");
            for (JsonElement we : a.getAsJsonArray("workspaces")) {
                JsonObject w = we.getAsJsonObject();
                Workspace ws = new Workspace();
                ws.id = req(w, "id");
                ws.name = opt(w, "name");
                ws.type = w.has("type") ? w.get("type").getAsString() : "team";
                ws.userRole = opt(w, "user_role");
                ws.planType = opt(w, "plan_type");
                ws.credits = w.has("credits") ? w.get("credits").getAsDouble() : startingBalance;
                account.workspaces.add(ws);
            }
            accounts.put(account.id, account);
        }
        if (accounts.isEmpty()) {
            throw new IOException("The data file names no accounts: " + dataFile);
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("prices").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            prices.put(e.getKey(), new Price(req(p, "media"), p.get("credits").getAsDouble(),
                    p.has("credits_per_second") ? p.get("credits_per_second").getAsDouble() : 0));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "service-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:{@code port} (0 = a free port) with the data file's manifest version. */
    public static ServiceStandIn start(int port, Path dataFile) throws IOException {
        return new ServiceStandIn(port, dataFile, null);
    }

    /** Same, with the manifest version given here instead of the data file's. */
    public static ServiceStandIn start(int port, Path dataFile, String manifestVersion) throws IOException {
        return new ServiceStandIn(port, dataFile, manifestVersion);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For example {@code http://127.0.0.1:8765}: the device-auth origin and the API base URL. */
    public String baseUrl() {
        return base;
    }

    /** The URL of the update manifest. */
    public String manifestUrl() {
        return base + "/manifest.json";
    }

    /** Approves a pending device code as the data file's first account, as opening its link does. */
    public boolean approve(String userCode) {
        synchronized (lock) {
            Device device = devicesByUserCode.get(normalizeUserCode(userCode));
            if (device == null || System.currentTimeMillis() > device.expiresAt || device.issued) {
                return false;
            }
            device.approvedBy = accounts.values().iterator().next();
            return true;
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        Path data = Path.of("stubs/service-data.json");
        String version = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--data" -> data = Path.of(args[++i]);
                case "--version" -> version = args[++i];
                default -> {
                    System.err.println("usage: ServiceStandIn [--port 8765] [--data stubs/service-data.json] [--version X.Y.Z]");
                    System.exit(2);
                }
            }
        }
        ServiceStandIn s = start(port, data, version);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("AI service stand-in (not the real service) listening on " + s.baseUrl()
                + " (sign-in, creative-apps API, manifest " + s.manifestUrl() + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            Matcher m;
            try {
                if (path.equals("/.well-known/oauth-authorization-server") && method.equals("GET")) {
                    json(ex, 200, discovery());
                } else if (path.equals("/oauth/device/code") && method.equals("POST")) {
                    json(ex, 200, deviceAuthorization(parseQuery(body(ex))));
                } else if (path.equals("/oauth/token") && method.equals("POST")) {
                    json(ex, 200, token(parseQuery(body(ex))));
                } else if (path.equals("/device") && method.equals("GET")) {
                    verificationPage(ex, query);
                } else if (path.equals("/manifest.json") && method.equals("GET")) {
                    JsonObject manifest = new JsonObject();
                    manifest.addProperty("version", manifestVersion);
                    json(ex, 200, manifest);
                } else if ((m = FILE.matcher(path)).matches() && method.equals("GET")) {
                    StoredFile file = files.get(m.group(1));
                    if (file == null) {
                        throw new Failure(404, "No such file: " + m.group(1));
                    }
                    send(ex, 200, file.contentType(), file.bytes());
                } else if ((m = UPLOAD.matcher(path)).matches() && (method.equals("PUT") || method.equals("POST"))) {
                    receiveUpload(m.group(1), query.get("sig"), ex);
                    send(ex, 200, "text/plain", new byte[0]);
                } else if (path.startsWith("/creative-apps/")) {
                    api(ex, method, path, query);
                } else {
                    throw new Failure(404, "No route for " + method + " " + path);
                }
            } catch (Failure f) {
                JsonObject error = new JsonObject();
                if (f.oauthError != null) {
                    error.addProperty("error", f.oauthError);
                    error.addProperty("error_description", f.getMessage());
                } else {
                    error.addProperty("message", f.getMessage());
                }
                json(ex, f.status, error);
            } catch (RuntimeException e) {
                JsonObject error = new JsonObject();
                error.addProperty("message", "Bad request: " + e);
                json(ex, 400, error);
            }
        }
    }

    private void api(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
        Account account = bearer(ex);
        Matcher m;
        if (path.equals("/creative-apps/user") && method.equals("GET")) {
            JsonObject user = new JsonObject();
            user.addProperty("id", account.id);
            user.addProperty("name", account.name);
            user.addProperty("username", account.username);
            user.addProperty("display_name", account.displayName);
            user.addProperty("email", account.email);
            user.addProperty("plan_type", account.planType);
            json(ex, 200, user);
        } else if (path.equals("/creative-apps/workspaces") && method.equals("GET")) {
            JsonArray list = new JsonArray();
            synchronized (lock) {
                for (Workspace ws : account.workspaces) {
                    list.add(workspaceJson(account, ws));
                }
            }
            json(ex, 200, list);
        } else if (path.equals("/creative-apps/workspaces/select") && method.equals("POST")) {
            String id = opt(jsonBody(ex), "workspace_id");
            JsonObject selected;
            synchronized (lock) {
                Workspace ws = account.workspaces.stream().filter(w -> w.id.equals(id)).findFirst()
                        .orElseThrow(() -> new Failure(404, "Workspace not found: " + id));
                account.selected = ws;
                selected = workspaceJson(account, ws);
            }
            json(ex, 200, selected);
        } else if (path.equals("/creative-apps/balance") && method.equals("GET")) {
            JsonObject balance = new JsonObject();
            synchronized (lock) {
                Workspace ws = workspace(account);
                balance.addProperty("credits", ws.credits);
                balance.addProperty("workspace_id", ws.id);
            }
            json(ex, 200, balance);
        } else if (path.equals("/creative-apps/jobs/cost") && method.equals("POST")) {
            JsonObject body = jsonBody(ex);
            String type = opt(body, "job_set_type");
            Price price = price(type);
            JsonObject cost = new JsonObject();
            cost.addProperty("credits_exact", price.cost(params(body)));
            cost.addProperty("job_set_type", type);
            json(ex, 200, cost);
        } else if (path.equals("/creative-apps/jobs") && method.equals("POST")) {
            JsonArray ids = new JsonArray();
            ids.add(createJob(account, jsonBody(ex)).id);
            json(ex, 200, ids);
        } else if (path.equals("/creative-apps/jobs") && method.equals("GET")) {
            json(ex, 200, feed(account, query));
        } else if ((m = JOB.matcher(path)).matches() && method.equals("GET")) {
            JsonObject job;
            synchronized (lock) {
                Job found = jobsById.get(m.group(1));
                if (found == null || found.owner != account) {
                    throw new Failure(404, "Job not found: " + m.group(1));
                }
                job = jobJson(found);
            }
            json(ex, 200, job);
        } else if (path.equals("/creative-apps/uploads") && method.equals("POST")) {
            json(ex, 200, uploadSlot(account, query.getOrDefault("type", "image")));
        } else if ((m = CONFIRM.matcher(path)).matches() && method.equals("POST")) {
            json(ex, 200, confirmUpload(account, m.group(1), query.get("type")));
        } else if (path.equals("/creative-apps/video-frames") && method.equals("POST")) {
            json(ex, 200, videoFrames(account, jsonBody(ex)));
        } else if ((m = FRAMES.matcher(path)).matches() && method.equals("GET")) {
            JsonObject copy;
            synchronized (lock) {
                JsonObject job = frameJobs.get(m.group(1));
                if (job == null || !account.id.equals(job.get("owner").getAsString())) {
                    throw new Failure(404, "Video frames job not found: " + m.group(1));
                }
                copy = job.deepCopy();
            }
            copy.remove("owner");
            json(ex, 200, copy);
        } else {
            throw new Failure(404, "No route for " + method + " " + path);
        }
    }

    // ------------------------------------------------------------------ device sign-in

    private JsonObject discovery() {
        JsonObject doc = new JsonObject();
        doc.addProperty("issuer", base);
        doc.addProperty("device_authorization_endpoint", base + "/oauth/device/code");
        doc.addProperty("token_endpoint", base + "/oauth/token");
        JsonArray grants = new JsonArray();
        grants.add(DEVICE_GRANT);
        doc.add("grant_types_supported", grants);
        return doc;
    }

    private JsonObject deviceAuthorization(Map<String, String> form) {
        String clientId = form.get("client_id");
        if (clientId == null || clientId.isBlank()) {
            throw new Failure(400, "invalid_client", "client_id is required");
        }
        Device device = new Device();
        device.deviceCode = randomHex(20);
        device.clientId = clientId;
        int lifetime = authSetting("codeLifetimeSeconds", 600);
        device.expiresAt = System.currentTimeMillis() + lifetime * 1000L;
        synchronized (lock) {
            String alphabet = "BCDFGHJKLMNPQRSTVWXZ";
            do {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    code.append(i == 4 ? "-" : "").append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
                }
                device.userCode = code.toString();
            } while (devicesByUserCode.containsKey(device.userCode));
            devicesByCode.put(device.deviceCode, device);
            devicesByUserCode.put(device.userCode, device);
        }
        JsonObject out = new JsonObject();
        out.addProperty("device_code", device.deviceCode);
        out.addProperty("user_code", device.userCode);
        out.addProperty("verification_uri", base + "/device");
        out.addProperty("verification_uri_complete", base + "/device?user_code=" + device.userCode);
        out.addProperty("expires_in", lifetime);
        out.addProperty("interval", authSetting("pollIntervalSeconds", 5));
        return out;
    }

    private JsonObject token(Map<String, String> form) {
        if (!DEVICE_GRANT.equals(form.get("grant_type"))) {
            throw new Failure(400, "unsupported_grant_type", "Only the device_code grant is supported");
        }
        synchronized (lock) {
            Device device = devicesByCode.get(form.get("device_code"));
            if (device == null || device.issued) {
                throw new Failure(400, "invalid_grant", "Unknown or already used device_code");
            }
            if (!device.clientId.equals(form.get("client_id"))) {
                throw new Failure(400, "invalid_client", "client_id does not match the device authorization");
            }
            if (System.currentTimeMillis() > device.expiresAt) {
                throw new Failure(400, "expired_token", "The device code expired before it was approved");
            }
            if (device.approvedBy == null) {
                throw new Failure(400, "authorization_pending", "Waiting for the user to open the verification link");
            }
            device.issued = true;
            String value = "sat_" + randomHex(24);
            int lifetime = authSetting("tokenLifetimeSeconds", 86400);
            tokens.put(value, new Token(device.approvedBy, System.currentTimeMillis() + lifetime * 1000L));
            JsonObject out = new JsonObject();
            out.addProperty("access_token", value);
            out.addProperty("token_type", "Bearer");
            out.addProperty("expires_in", lifetime);
            out.addProperty("scope", "openid profile email");
            return out;
        }
    }

    /** Opening the verification link approves its code (as the first account, or {@code &account=ID}). */
    private void verificationPage(HttpExchange ex, Map<String, String> query) throws IOException {
        String userCode = query.get("user_code");
        if (userCode == null || userCode.isBlank()) {
            html(ex, 200, "Sign in", "<form method=\"get\" action=\"/device\">Enter the code shown in the game: "
                    + "<input name=\"user_code\"> <button>Approve</button></form>");
            return;
        }
        synchronized (lock) {
            Device device = devicesByUserCode.get(normalizeUserCode(userCode));
            if (device == null) {
                html(ex, 404, "Unknown code", "The code " + escape(userCode) + " is not known.");
                return;
            }
            if (System.currentTimeMillis() > device.expiresAt || device.issued) {
                html(ex, 410, "Code expired", "The code " + escape(device.userCode) + " has expired or was already used. Run /higgsfield auth again.");
                return;
            }
            // Whoever opens this link is approved without any password or sign-in form, and a
            // plain GET is enough; the `&account=` parameter lets the caller pick any account in
            // the data file. A real OAuth sign-in server makes the user authenticate before it
            // approves a device code.
            Account account = query.containsKey("account") ? accounts.get(query.get("account")) : accounts.values().iterator().next();
            if (account == null) {
                html(ex, 404, "Unknown account", "No account " + escape(query.get("account")) + ".");
                return;
            }
            device.approvedBy = account;
            html(ex, 200, "Signed in", "Code " + escape(device.userCode) + " approved for "
                    + escape(account.name != null ? account.name : account.id) + ". You can return to the game.");
        }
    }

    private Account bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            synchronized (lock) {
                Token token = tokens.get(header.substring(7).trim());
                if (token != null && System.currentTimeMillis() < token.expiresAt()) {
                    return token.account();
                }
            }
        }
        throw new Failure(401, "Missing, unknown or expired bearer token");
    }

    // ------------------------------------------------------------------ jobs

    private Job createJob(Account account, JsonObject body) {
        String type = opt(body, "job_set_type");
        Price price = price(type);
        JsonObject params = params(body);
        Job job = new Job();
        job.type = type;
        job.media = price.media();
        job.owner = account;
        job.params = params;
        job.prompt = firstNonBlank(opt(params, "prompt"), opt(params, "user_prompt"));

        // Inputs are resolved and checked before anything is charged.
        List<BufferedImage> refs = new ArrayList<>();
        BufferedImage source = null;
        switch (job.media) {
            case "image", "video" -> {
                refs = inputImages(account, params);
                // An image job may be drawn from its input images alone.
                if (job.prompt == null && (job.media.equals("video") || refs.isEmpty())) {
                    throw new Failure(422, "params.prompt is required");
                }
                if (job.media.equals("video") && params.has("duration")
                        && (params.get("duration").getAsDouble() < 1 || params.get("duration").getAsDouble() > 30)) {
                    throw new Failure(422, "params.duration must be 1-30 seconds");
                }
            }
            case "3d" -> {
                List<BufferedImage> images = inputImages(account, params);
                if (images.isEmpty()) {
                    throw new Failure(422, "params.medias needs an image (role \"image\")");
                }
                source = images.get(0);
            }
            case "text" -> {
                if (opt(params, "user_prompt") == null) {
                    throw new Failure(422, "params.user_prompt is required");
                }
            }
            default -> throw new Failure(422, "Job type " + type + " has media '" + job.media + "', which this stand-in cannot make");
        }
        job.cost = price.cost(params);
        synchronized (lock) {
            job.workspace = workspace(account);
            if (job.workspace.credits < job.cost) {
                throw new Failure(402, "Not enough credits: " + type + " costs " + job.cost + ", balance is " + job.workspace.credits);
            }
            job.workspace.credits -= job.cost;
            job.id = randomHex(12);
        }
        try {
            switch (job.media) {
                case "image" -> {
                    int[] size = imageSize(params);
                    BufferedImage img = Media.picture(job.prompt, size[0], size[1], refs, 0);
                    job.image = img;
                    job.resultUrl = store(job.id + ".png", Media.encode(img, "png"), "image/png");
                    job.minResultUrl = store(job.id + "-min.png", Media.encode(Media.scaled(img, 256), "png"), "image/png");
                    job.rawUrl = job.resultUrl;
                    job.rawType = "image";
                }
                case "video" -> {
                    double seconds = params.has("duration") ? params.get("duration").getAsDouble() : 5;
                    int[] size = Media.size(opt(params, "aspect_ratio"), 384);
                    Media.Clip clip = Media.clip(job.prompt, size[0], size[1], seconds);
                    // The clip is kept as the video input that video-frames jobs sample; as a
                    // file, its first frame stands for it.
                    job.resultUrl = store(job.id + "-poster.jpg", clip.frames().get(0), "image/jpeg");
                    job.minResultUrl = job.resultUrl;
                    job.rawUrl = job.resultUrl;
                    job.rawType = "video";
                    job.videoInputId = "vin_" + job.id;
                    synchronized (lock) {
                        videoInputs.put(job.videoInputId, new VideoInput(account, clip));
                    }
                }
                case "3d" -> {
                    double threshold = params.has("detection_threshold") ? params.get("detection_threshold").getAsDouble() : 0.1;
                    job.resultUrl = store(job.id + ".glb", Media.reliefGlb(source, threshold), "model/gltf-binary");
                    job.rawUrl = job.resultUrl;
                    job.rawType = "glb";
                }
                default -> job.text = Designer.reply(opt(params, "system_prompt"), opt(params, "user_prompt"));
            }
            job.status = "completed";
        } catch (Exception e) {
            job.status = "failed";
            job.failReason = e.getMessage() != null ? e.getMessage() : e.toString();
            synchronized (lock) {
                job.workspace.credits += job.cost;
            }
        }
        synchronized (lock) {
            job.createdAt = Math.max(System.currentTimeMillis() / 1000.0, lastCreatedAt + 0.001);
            lastCreatedAt = job.createdAt;
            jobs.add(job);
            jobsById.put(job.id, job);
        }
        return job;
    }

    /** Images named by params.input_images [{id,type}] or params.medias [{role:"image",data:{id,type}}]. */
    private List<BufferedImage> inputImages(Account account, JsonObject params) {
        List<JsonObject> refs = new ArrayList<>();
        if (params.has("input_images") && params.get("input_images").isJsonArray()) {
            params.getAsJsonArray("input_images").forEach(e -> refs.add(e.getAsJsonObject()));
        }
        if (params.has("medias") && params.get("medias").isJsonArray()) {
            for (JsonElement e : params.getAsJsonArray("medias")) {
                JsonObject media = e.getAsJsonObject();
                if ("image".equals(opt(media, "role")) && media.has("data")) {
                    refs.add(media.getAsJsonObject("data"));
                }
            }
        }
        List<BufferedImage> images = new ArrayList<>();
        synchronized (lock) {
            for (JsonObject ref : refs) {
                String id = opt(ref, "id"), type = opt(ref, "type");
                if ("image_job".equals(type)) {
                    Job job = jobsById.get(id);
                    if (job == null || job.owner != account || job.image == null) {
                        throw new Failure(422, "No completed image job " + id);
                    }
                    images.add(job.image);
                } else {
                    Upload upload = uploads.get(id);
                    if (upload == null || upload.owner != account || !upload.confirmed || upload.image == null) {
                        throw new Failure(422, "No confirmed image upload " + id + " (type " + type + ")");
                    }
                    images.add(upload.image);
                }
            }
        }
        return images;
    }

    private static int[] imageSize(JsonObject params) {
        if (params.has("width") && params.has("height")) {
            int w = params.get("width").getAsInt(), h = params.get("height").getAsInt();
            if (w > 0 && h > 0) {
                double s = Math.min(1.0, 2048.0 / Math.max(w, h));
                return new int[] {Math.max(1, (int) (w * s)), Math.max(1, (int) (h * s))};
            }
        }
        return Media.size(opt(params, "aspect_ratio"), "2k".equals(opt(params, "resolution")) ? 2048 : 1024);
    }

    private JsonObject jobJson(Job job) {
        JsonObject out = new JsonObject();
        out.addProperty("id", job.id);
        out.addProperty("job_set_type", job.type);
        out.addProperty("type", job.media);
        out.addProperty("status", job.status);
        out.addProperty("created_at", job.createdAt);
        out.addProperty("workspace_id", job.workspace.id);
        out.addProperty("credits", job.cost);
        if (job.prompt != null) {
            out.addProperty("prompt", job.prompt);
        }
        out.add("params", job.params);
        if (job.failReason != null) {
            out.addProperty("fail_reason", job.failReason);
        }
        if (job.resultUrl != null) {
            out.addProperty("result_url", job.resultUrl);
        }
        if (job.minResultUrl != null) {
            out.addProperty("min_result_url", job.minResultUrl);
        }
        if (job.rawUrl != null) {
            JsonObject raw = new JsonObject();
            raw.addProperty("url", job.rawUrl);
            raw.addProperty("type", job.rawType);
            out.add("raw_result", raw);
        }
        if (job.videoInputId != null) {
            out.addProperty("video_input_id", job.videoInputId);
        }
        if (job.text != null) {
            JsonObject results = new JsonObject();
            results.addProperty("text", job.text);
            out.add("results", results);
        }
        return out;
    }

    /** The selected workspace's jobs, newest first; {@code type} filters by media, {@code cursor} = created_at bound. */
    private JsonObject feed(Account account, Map<String, String> query) {
        int size = 20;
        try {
            size = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("size", "20"))));
        } catch (NumberFormatException e) {
            throw new Failure(422, "size must be a number");
        }
        String type = query.get("type");
        Double cursor;
        try {
            cursor = query.containsKey("cursor") ? Double.valueOf(query.get("cursor")) : null;
        } catch (NumberFormatException e) {
            throw new Failure(422, "cursor must be a number");
        }
        JsonArray items = new JsonArray();
        Double next = null;
        synchronized (lock) {
            Workspace ws = workspace(account);
            List<Job> matching = new ArrayList<>();
            for (int i = jobs.size() - 1; i >= 0; i--) {
                Job job = jobs.get(i);
                if (job.owner == account && job.workspace == ws && (type == null || type.isBlank() || type.equals(job.media) || type.equals(job.type))
                        && (cursor == null || job.createdAt < cursor)) {
                    matching.add(job);
                }
            }
            for (int i = 0; i < Math.min(size, matching.size()); i++) {
                items.add(jobJson(matching.get(i)));
            }
            if (matching.size() > size) {
                next = matching.get(size - 1).createdAt;
            }
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("next_cursor", next);
        return out;
    }

    // ------------------------------------------------------------------ uploads and video frames

    private JsonObject uploadSlot(Account account, String mediaType) {
        if (!mediaType.equals("image") && !mediaType.equals("video")) {
            throw new Failure(422, "type must be image or video");
        }
        Upload upload = new Upload();
        upload.id = randomHex(12);
        upload.sig = randomHex(16);
        upload.owner = account;
        upload.mediaType = mediaType;
        synchronized (lock) {
            uploads.put(upload.id, upload);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", upload.id);
        out.addProperty("upload_url", base + "/uploads/" + upload.id + "?sig=" + upload.sig);
        out.addProperty("type", mediaType);
        return out;
    }

    /** The upload URL is pre-signed: it needs no bearer, only its {@code sig}. */
    private void receiveUpload(String id, String sig, HttpExchange ex) throws IOException {
        byte[] bytes;
        try (InputStream in = ex.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        synchronized (lock) {
            Upload upload = uploads.get(id);
            if (upload == null || !upload.sig.equals(sig)) {
                throw new Failure(403, "Upload URL is not valid");
            }
            if (upload.confirmed) {
                throw new Failure(409, "Upload already confirmed");
            }
            upload.bytes = bytes;
        }
    }

    private JsonObject confirmUpload(Account account, String id, String mediaType) {
        Upload upload;
        synchronized (lock) {
            upload = uploads.get(id);
            if (upload == null || upload.owner != account) {
                throw new Failure(404, "Upload not found: " + id);
            }
            if (upload.bytes == null || upload.bytes.length == 0) {
                throw new Failure(409, "Nothing was uploaded to " + id + " yet");
            }
        }
        if (mediaType != null && !mediaType.equals(upload.mediaType)) {
            throw new Failure(422, "Upload " + id + " is a " + upload.mediaType + " slot, not " + mediaType);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", upload.id);
        out.addProperty("type", "media_input");
        out.addProperty("media_type", upload.mediaType);
        out.addProperty("status", "confirmed");
        if (upload.mediaType.equals("image")) {
            BufferedImage image = Media.decode(upload.bytes);
            if (image == null) {
                throw new Failure(422, "The uploaded file is not an image this stand-in can read (PNG, JPEG, GIF, BMP)");
            }
            out.addProperty("width", image.getWidth());
            out.addProperty("height", image.getHeight());
            synchronized (lock) {
                upload.image = image;
                upload.confirmed = true;
            }
        } else {
            throw new Failure(422, "This stand-in reads no uploaded video; its own video jobs give a video_input_id");
        }
        return out;
    }

    /** Samples the video input at {@code fps} (1-5) and serves each sample as a PNG. */
    private JsonObject videoFrames(Account account, JsonObject body) {
        String inputId = opt(body, "video_input_id");
        int fps = body.has("fps") ? body.get("fps").getAsInt() : 1;
        if (fps < 1 || fps > 5) {
            throw new Failure(422, "fps must be between 1 and 5");
        }
        VideoInput input;
        synchronized (lock) {
            input = videoInputs.get(inputId);
        }
        if (input == null || input.owner() != account) {
            throw new Failure(404, "Video input not found: " + inputId);
        }
        Media.Clip clip = input.clip();
        String id = randomHex(12);
        int count = Math.max(1, (int) Math.floor(clip.durationSeconds() * fps + 1e-9));
        JsonArray items = new JsonArray();
        for (int i = 0; i < count; i++) {
            double t = (double) i / fps;
            BufferedImage frame = Media.decode(clip.frameAt(t));
            JsonObject item = new JsonObject();
            item.addProperty("url", store(id + "-" + String.format("%05d", i) + ".png", Media.encode(frame, "png"), "image/png"));
            item.addProperty("frame_index", i);
            item.addProperty("timestamp_seconds", t);
            items.add(item);
        }
        JsonObject job = new JsonObject();
        job.addProperty("id", id);
        job.addProperty("status", "completed");
        job.addProperty("video_input_id", inputId);
        job.addProperty("fps", fps);
        job.addProperty("duration_seconds", clip.durationSeconds());
        job.addProperty("frames_count", count);
        job.add("items", items);
        job.addProperty("owner", account.id);
        synchronized (lock) {
            frameJobs.put(id, job);
        }
        JsonObject copy = job.deepCopy();
        copy.remove("owner");
        return copy;
    }

    // ------------------------------------------------------------------ helpers

    private Workspace workspace(Account account) {
        if (account.workspaces.isEmpty()) {
            throw new Failure(409, "The account has no workspaces");
        }
        return account.selected != null ? account.selected : account.workspaces.get(0);
    }

    private static JsonObject workspaceJson(Account account, Workspace ws) {
        JsonObject out = new JsonObject();
        out.addProperty("id", ws.id);
        out.addProperty("name", ws.name);
        out.addProperty("type", ws.type);
        out.addProperty("user_role", ws.userRole);
        out.addProperty("is_selected", account.selected == ws);
        out.addProperty("plan_type", ws.planType);
        out.addProperty("credits", ws.credits);
        return out;
    }

    private Price price(String type) {
        Price price = type == null ? null : prices.get(type);
        if (price == null) {
            throw new Failure(422, "Unknown job_set_type: " + type + " (known: " + String.join(", ", prices.keySet()) + ")");
        }
        return price;
    }

    private static JsonObject params(JsonObject body) {
        return body.has("params") && body.get("params").isJsonObject() ? body.getAsJsonObject("params") : new JsonObject();
    }

    private int authSetting(String key, int fallback) {
        return auth.has(key) ? auth.get(key).getAsInt() : fallback;
    }

    private String store(String name, byte[] bytes, String contentType) {
        files.put(name, new StoredFile(bytes, contentType));
        return base + "/files/" + name;
    }

    private static String normalizeUserCode(String code) {
        String c = code.trim().toUpperCase().replace("-", "").replace(" ", "");
        return c.length() == 8 ? c.substring(0, 4) + "-" + c.substring(4) : c;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }

    private static String opt(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static String req(JsonObject json, String key) {
        String v = opt(json, key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("data file: missing \"" + key + "\" in " + json);
        }
        return v;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        String text = body(ex);
        if (text.isBlank()) {
            return new JsonObject();
        }
        JsonElement parsed = JsonParser.parseString(text);
        if (!parsed.isJsonObject()) {
            throw new Failure(400, "Expected a JSON object body");
        }
        return parsed.getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title
                + " - AI service stand-in</title></head><body><h1>" + title + "</h1><p>" + body
                + "</p><p><small>Local stand-in for the sign-in server, not the real one.</small></p></body></html>\n";
        send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
