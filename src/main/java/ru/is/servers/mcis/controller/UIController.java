/*
 * Serves the web UI under /ui: page handlers put "module_page" into the ModelMap and return the
 * shared "template" view, while @ResponseBody handlers return JSON, PNG images or a file download.
 * Settings are a JSON map stored at fileNameSettings, and every read or save passes through
 * writeDefaultValues, which fills empty keys and rewrites the file, so reading also persists. QR
 * codes come from the inner CreateBarCode, either written to the fileNameQr file or encoded in
 * memory, and point at absolute links built by getContextRoot. Session listing, logs, deletion and
 * trace toggling are delegated to McisApiServiceV1 and UserLoggingService.
 */
package ru.is.servers.mcis.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.is.servers.mcis.api.v1.McisApiServiceV1;
import ru.is.servers.mcis.api.v1.UserLoggingService;
import ru.is.servers.mcis.api.v1.dto.McisProcessObject;
import ru.is.servers.mcis.api.v1.dto.McisSessionDTO;
import ru.is.servers.mcis.api.v1.dto.ServerResponse;
import ru.is.servers.mcis.api.v1.dto.SessionInfoDTO;

@Controller
@RequestMapping("/ui")
@Slf4j
public class UIController {

    /**
     * Servlet context path, joined by getContextRoot into the absolute links that the QR codes
     * carry.
     */
    @Value("${server.servlet.context-path}")
    public String contextPath;

    /**
     * Parsed with new URL(...) for reading, and written through URL.getFile() as a local path, so
     * it must be a URL whose path part is a writable local file.
     */
    @Value("${fileName.settings}")
    public String fileNameSettings;

    /**
     * Same URL form as fileNameSettings; its path part is the file streamed by getApk.
     */
    @Value("${fileName.apk}")
    public String fileNameApk;

    /**
     * Same URL form; the PNG file that getImage and saveSettings both overwrite.
     */
    @Value("${fileName.qr}")
    public String fileNameQr;

    private final McisApiServiceV1 apiServiceV1;
    private final UserLoggingService userLoggingService;
    /**
     * getContextRoot reads scheme, host and port from the current request through this injected
     * request.
     */
    private final HttpServletRequest request;
    private final ObjectMapper objectMapper;

    /**
     * Index page: the template view includes whatever page module_page names.
     */
    @GetMapping
    public String getIndexPage(ModelMap modelMap) {
        modelMap.put("module_page", "ui/index");
        return "template";
    }

    /**
     * Normalises one key in place and returns it. An Integer read from JSON is widened to Long, so
     * {"server_port": 9090} becomes 9090L like the 8080L default. A null or "" value is replaced
     * by defValue. The default itself is not widened, so a missing font_size is stored as Integer
     * 24.
     */
    private Object getMapValue(String key, Map<String, Object> obj, Object defValue) {
        Object ret = obj.get(key);
        if (ret instanceof Integer) ret = Long.valueOf((int) ret);
        Object value = ret == null || "".equals(ret) ? defValue : ret;
        obj.put(key, value);
        return value;
    }

    /**
     * Fills defaults for twelve known keys, leaves any other keys untouched, then writes the whole
     * map back to the settings file. A failed write is only logged, and the filled map is still
     * returned.
     */
    private Map<String, Object> writeDefaultValues(Map<String, Object> obj) {
        // пустые параметры привести к параметрам по умолчанию
        getMapValue("server_host", obj, "http://192.168.1.20:8080/proc");
        getMapValue("server_port", obj, 8080L);
        getMapValue("scanner", obj, true);
        getMapValue("scanner_action", obj, "scan.rcv.message");
        getMapValue("scanner_extra", obj, "data");
        getMapValue("font_size", obj, 24);
        getMapValue("input_font_size", obj, 24);
        getMapValue("client_id", obj, "");
        getMapValue("light", obj, true);
        getMapValue("wide", obj, false);
        getMapValue("buttons", obj, false);
        getMapValue("soft_keyboard_disable", obj, true);

        try {
            // getFile() keeps only the path (and query) of the URL, which becomes the local file
            // Jackson writes to.
            File file = Paths.get(new URL(fileNameSettings).getFile()).toFile();
            objectMapper.writeValue(file, obj);
        } catch (Exception e) {
            log.error("ошибка записи настроек {}", e.getLocalizedMessage());
        }
        return obj;
    }

    /**
     * If the file is missing or unreadable, obj stays an empty map, so every key gets its default
     * and the settings file is recreated.
     */
    @GetMapping("/settings")
    public String getSettingsPage(ModelMap modelMap) throws IOException {
        Map<String, Object> obj = new HashMap<>();
        try {
            obj = objectMapper.readValue(new URL(fileNameSettings), new TypeReference<>() {
            });
        } catch (Exception e) {
            log.error("file not found {}", fileNameSettings);
        }
        // The return value is ignored because writeDefaultValues mutates obj in place.
        writeDefaultValues(obj);

        modelMap.addAttribute("settings", obj);

        modelMap.put("module_page", "ui/settings");
        return "template";
    }

    @GetMapping("/sessions")
    public String getSessionsPage(ModelMap model) {
        model.put("module_page", "ui/sessions/index");
        return "template";
    }

    @GetMapping("/sessions/getSessions")
    @ResponseBody
    public List<SessionInfoDTO> getSessions() {
        // Each session is enriched with the trace id looked up by its own id before the list is
        // returned as JSON.
        List<SessionInfoDTO> list = apiServiceV1.getSessionsInfo();
        list.forEach(obj -> obj.setTraceId(apiServiceV1.getTraceId(obj.getId())));
        return list;
    }
    @GetMapping("/sessions/getSessionData")
    @ResponseBody
    public List<McisProcessObject> getSessionData(@RequestParam("id") String id) {
        List<McisProcessObject> list = userLoggingService.get(id);
        // Prepares log messages for HTML display. For example, "a\n<err>x" becomes "a<br><err
        // style=\"color: red;\">x". Only the opening err tag gains the style; the closing tag is
        // left as is.
        list.forEach(obj -> {
            if ( obj instanceof ServerResponse ) {
                var msg = ((ServerResponse) obj).getMsg();
                if (msg!=null)
                    ((ServerResponse)obj).setMsg(msg.
                        replace("\n", "<br>").
                        replace("<err>","<err  style=\"color: red;\">"));
            }
        });
        return list;
    }

    /**
     * Returns settings as JSON; the QR code from getImage points here. A read failure leaves an
     * empty map, so the defaults are returned and also written to the file.
     */
    @GetMapping("/settingsJson")
    @ResponseBody
    public Map<String, Object> getSettingsJsonPage() throws IOException {
        Map<String, Object> obj = new HashMap<>();
        try {
            obj = objectMapper.readValue(new URL(fileNameSettings), new TypeReference<>() {
            });
        } catch (Exception e) {
            writeDefaultValues(obj);
            log.error("file not found {}", fileNameSettings);
        }

        return writeDefaultValues(obj);
    }

    // вернет путь на контекст механизма
    public static String getContextRoot(HttpServletRequest request, String contextPath) {
        String protocol = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        return protocol + "://" + serverName + ":" + serverPort + ( contextPath + "/").replace("//","/");
    }

    /**
     * Regenerates the settings QR (a link to ui/settingsJson) into the fileNameQr file, then
     * serves that file as a download. A QR write failure surfaces as IllegalStateException from
     * generateQRCode, so no response body is built.
     */
    @GetMapping("/qrCode")
    public ResponseEntity<Resource> getImage() throws IOException, URISyntaxException {

        // Создание CreateBarCode
        CreateBarCode createBarCode = new CreateBarCode();
        File file = Paths.get(new URL(fileNameQr).getFile()).toFile();
        createBarCode.generateQRCode(file, getContextRoot(request, contextPath) + "ui/settingsJson");

        // The resource is read back from the same URL the file was just written to.
        UrlResource resource = new UrlResource(new URL(fileNameQr).toURI());
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + "settingsQr.png" + "\"")
                .contentType(MediaType.IMAGE_PNG)
                .body(resource);
    }
    /**
     * Builds the APK download QR entirely in memory, so unlike getImage it writes no file. It
     * encodes the absolute link to ui/apk.
     */
    @GetMapping("/apkQr")
    public ResponseEntity<Resource> getImageApk() throws WriterException, IOException {

        // Создание CreateBarCode
        CreateBarCode createBarCode = new CreateBarCode();
        BitMatrix bitMatrix = createBarCode.generateQRCode(getContextRoot(request, contextPath) + "ui/apk");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // FORMAT is "png", which matches the IMAGE_PNG content type set below.
        MatrixToImageWriter.writeToStream(bitMatrix, createBarCode.FORMAT, baos);
        byte[] imageBytes = baos.toByteArray();

        ByteArrayResource resource = new ByteArrayResource(imageBytes);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + "apkQr.png" + "\"")
                .contentType(MediaType.IMAGE_PNG)
                .body(resource);
    }

    /**
     * Streams the file named by fileNameApk as a binary attachment, using the file's last path
     * element as the download name.
     */
    @GetMapping("/apk")
    public ResponseEntity<Resource> getApk() throws IOException, URISyntaxException {

        File file = Paths.get(new URL(fileNameApk).getFile()).toFile();

        UrlResource resource = new UrlResource(file.toURI());
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + file.getName() + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }

    /**
     * The id arrives as a request parameter bound by name. Unlike getSessionData, only newlines
     * are turned into <br> here, and err tags are left unstyled.
     */
    @GetMapping("/sessions/view")
    public String getSessionViewPage(ModelMap modelMap, String id) {
        modelMap.put("module_page", "ui/sessions/view");
        modelMap.put("userSessionId", id);
        modelMap.put("traceId", apiServiceV1.getTraceId(id));

        List<McisProcessObject> list = userLoggingService.get(id);
        list.forEach(obj -> {
            if ((obj instanceof ServerResponse) && (((ServerResponse) obj).getMsg() != null))
                ((ServerResponse) obj).setMsg(((ServerResponse) obj).getMsg().replace("\n", "<br>"));
        });

        modelMap.put("log", list);
        return "template";
    }

    /**
     * Order matters: defaults are filled and first written, then a QR holding the full settings
     * JSON is written, then the file is written again. A QR failure throws IllegalStateException
     * before that second write can report anything.
     */
    @PostMapping("/settings")
    @ResponseBody
    public ResponseEntity<?> saveSettings(@RequestBody Map<String, Object> obj) throws IOException {
        // обновляем файл настроек
        obj = writeDefaultValues(obj);
        // генерируем файл qr кода
        CreateBarCode createBarCode = new CreateBarCode();
        File file = Paths.get(new URL(fileNameQr).getFile()).toFile();
        // This QR carries the settings JSON itself rather than a link, and it overwrites the same
        // file that getImage fills with the settingsJson link.
        createBarCode.generateQRCode(file, objectMapper.writeValueAsString(obj));

        // writeDefaultValues only logs a failed write: the saved settings are written here, and a failure answered
        try {
            objectMapper.writeValue(Paths.get(new URL(fileNameSettings).getFile()).toFile(), obj);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("ошибка записи настроек " + e.getLocalizedMessage());
        }
        return ResponseEntity.ok(obj);
    }

    @GetMapping("/sessions/del")
    @ResponseBody
    public McisSessionDTO deleteSession(@RequestParam(name = "id") String id) {
        // The session is fetched before removeSession so the response can still describe what was
        // removed.
        McisSessionDTO session = apiServiceV1.getSession(id);
        apiServiceV1.removeSession(id);
        return session;
    }

    @GetMapping("/sessions/trace")
    @ResponseBody
    public McisSessionDTO traceSession(@RequestParam(name = "id") String id) {
        McisSessionDTO session = apiServiceV1.getSession(id);
        // The toggle result is reported through the DTO's error field. A null session is replaced
        // with an empty DTO, so that result is always returned.
        String error = apiServiceV1.toggleSessionTrace(id);
        if (session == null) {
            session = new McisSessionDTO();
        }
        session.setError(error);

        return session;
    }

    // генератор кода
    public class CreateBarCode {

        private int WIDTH = 300;  // ширина
        private int HEIGHT = 300; // высота
        public String FORMAT = "png"; // формат

        // генерируем в файл
        public void generateQRCode(File file, String content) {
            // кодировка
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();

            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 2);
            try {
                BitMatrix bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, hints);
                Path path = file.toPath();
                MatrixToImageWriter.writeToPath(bitMatrix, FORMAT, path);
            } catch (Exception e) {
                throw new IllegalStateException("ошибка записи QR-кода " + file, e);
            }
        }

        // генерируем в память
        public BitMatrix generateQRCode(String content) throws WriterException {
            // кодировка
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();

            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 2);
            return new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, hints);
        }
    }

    // класс настроек
    public class Settings {
        public String server_host;
        public Integer server_port;
        public Boolean scanner;
        public String scanner_action;
        public String scanner_extra;
        public Integer font_size;
        public Integer input_font_size;
        public String client_id;
        public Boolean light;
        public Boolean wide;
        public Boolean buttons;
        public Boolean soft_keyboard_disable;

        public Settings(
                String server_host,
                Integer server_port,
                Boolean scanner,
                String scanner_action,
                String scanner_extra,
                Integer font_size,
                Integer input_font_size,
                String client_id,
                Boolean light,
                Boolean wide,
                Boolean buttons,
                Boolean soft_keyboard_disable) {
            this.server_host = server_host;
            this.server_port = server_port;
            this.scanner = scanner;
            this.scanner_action = scanner_action;
            this.scanner_extra = scanner_extra;
            this.font_size = font_size;
            this.input_font_size = input_font_size;
            this.client_id = client_id;
            this.light = light;
            this.wide = wide;
            this.buttons = buttons;
            this.soft_keyboard_disable = soft_keyboard_disable;
        }
    }

    /**
     * Constructor injection supplies all four final collaborators.
     */
    public UIController(
            final McisApiServiceV1 apiServiceV1,
            final UserLoggingService userLoggingService,
            final HttpServletRequest request,
            final ObjectMapper objectMapper) {
        this.apiServiceV1 = apiServiceV1;
        this.userLoggingService = userLoggingService;
        this.request = request;
        this.objectMapper = objectMapper;
    }
}
