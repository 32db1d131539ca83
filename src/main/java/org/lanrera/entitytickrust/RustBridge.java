package org.lanrera.entitytickrust;

import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Обёртка над нативной библиотекой rustentity.
 * <p>
 * Предоставляет registerBuffers для SoA-буферов,
 * filterShared для фильтрации,
 * updateWhitelist для белого списка сущностей,
 * а также отладочные методы startStatsWindow / getLastStats.
 */
public class RustBridge {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean loaded = false;
    private static volatile boolean triedLoad = false;

    static {
        loadLibraryIfNeeded();
    }

    /** Пытаемся загрузить нативную библиотеку с фолбэком на явные локации и ресурсы jar. */
    public static synchronized void loadLibraryIfNeeded() {
        if (loaded) return;
        try {
            // Стандартный путь через java.library.path
            System.loadLibrary("rustentity");
            loaded = true;
            LOGGER.info("[EntityTickRust] Rust JNI library loaded successfully via java.library.path.");
            Config.pushWhitelistToRustIfDirty();
            return;
        } catch (Throwable t1) {
            LOGGER.warn("[EntityTickRust] loadLibrary('rustentity') failed: {}", t1.toString());
        }

        // Фолбэк 1: попытаться явно загрузить из возможных локаций на диске
        String libFile = libFileName();
        List<Path> tryPaths = candidateLibPaths(libFile);
        for (Path p : tryPaths) {
            try {
                if (Files.isRegularFile(p)) {
                    System.load(p.toAbsolutePath().toString());
                    loaded = true;
                    LOGGER.info("[EntityTickRust] Rust JNI library loaded from {}", p.toAbsolutePath());
                    Config.pushWhitelistToRustIfDirty();
                    return;
                }
            } catch (Throwable t) {
                LOGGER.warn("[EntityTickRust] Failed to load Rust JNI from {}: {}", p.toAbsolutePath(), t.toString());
            }
        }

        // Фолбэк 2: если библиотека упакована в jar по пути /natives/<libFile>, извлечь во временный файл и загрузить
        if (!loaded) {
            String resPath = "/natives/" + libFile;
            try (InputStream in = RustBridge.class.getResourceAsStream(resPath)) {
                if (in != null) {
                    Path tmp = Files.createTempFile("rustentity-", libFile);
                    tmp.toFile().deleteOnExit();
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    System.load(tmp.toAbsolutePath().toString());
                    loaded = true;
                    LOGGER.info("[EntityTickRust] Rust JNI library extracted from resources {} to {} and loaded.", resPath, tmp);
                    Config.pushWhitelistToRustIfDirty();
                    return;
                }
            } catch (Throwable t2) {
                LOGGER.warn("[EntityTickRust] Failed to extract Rust JNI from resources: {}", t2.toString());
            }
        }

        if (!loaded) {
            LOGGER.error("[EntityTickRust] Could not load Rust JNI library. Expected file name: '{}'. Place it under src/main/java/libs or configure PATH.", libFile);
        }
    }

    /** Возвращает ожидаемое имя файла нативки в зависимости от ОС и требуемых соглашений Java. */
    private static String libFileName() {
        String os = System.getProperty("os.name", "").toLowerCase();
        boolean isWin = os.contains("win");
        boolean isMac = os.contains("mac");
        // Java JNI ожидаемые имена: rustentity.dll (Win), librustentity.dylib (mac), librustentity.so (linux)
        if (isWin) return "rustentity.dll";
        if (isMac) return "librustentity.dylib";
        return "librustentity.so";
    }

    /** Возможные пути для тестовой загрузки из file system. */
    private static List<Path> candidateLibPaths(String fileName) {
        List<Path> out = new ArrayList<>();
        // 1) через cwd несколько типовых вариаций — именно src/main/java/libs
        Path cwd = Paths.get("").toAbsolutePath().normalize();
        out.add(cwd.resolve("src/main/java/libs").resolve(fileName));
        out.add(cwd.resolve("src/main/java").resolve(fileName));

        // 2) подниматься вверх от cwd и искать типичные расположения проекта
        Path ancestor = cwd;
        for (int i = 0; i < 6 && ancestor != null; i++, ancestor = ancestor.getParent()) {
            Path maybeSrc = ancestor.resolve("src").resolve("main").resolve("java");
            if (Files.isDirectory(maybeSrc)) {
                out.add(maybeSrc.resolve("libs").resolve(fileName));
                out.add(maybeSrc.resolve(fileName));
            }
        }
        // 3) рядом с исполняемым jar/каталогом классов
        try {
            // Попытаться получить путь к тому каталогу/архиве, из которого загружен класс
            URL codeSrc = RustBridge.class.getProtectionDomain().getCodeSource().getLocation();
            Path codeLoc = Paths.get(codeSrc.toURI()).toAbsolutePath().normalize();
            // Если это файл (jar) — искать рядом самого jar
            if (Files.isRegularFile(codeLoc)) {
                Path dir = codeLoc.getParent();
                if (dir != null) {
                    out.add(dir.resolve(fileName));
                    out.add(dir.resolve("natives").resolve(fileName));
                }
            } else if (Files.isDirectory(codeLoc)) {
                // Если это каталог (dev classes) — искать в нём и рядом
                out.add(codeLoc.resolve(fileName));
                out.add(codeLoc.resolve("natives").resolve(fileName));
            }
            // Убеждаемся, что также пробуем дерево проекта вверх
            Path codeAncestor = codeLoc;
            for (int i = 0; i < 6 && codeAncestor != null; i++, codeAncestor = codeAncestor.getParent()) {
                Path maybeSrc = codeAncestor.resolve("src").resolve("main").resolve("java");
                if (Files.isDirectory(maybeSrc)) {
                    out.add(maybeSrc.resolve("libs").resolve(fileName));
                    out.add(maybeSrc.resolve(fileName));
                }
            }
        } catch (URISyntaxException | RuntimeException ignored) {}
        return out;
    }

    public static boolean isLoaded() { return loaded; }

    // ── Нативные методы ────────────────────────────────────────────────────

    /** Регистрация SoA-буферов уровня. */
    public static native void registerBuffers(String levelName, ByteBuffer entities, ByteBuffer players, ByteBuffer out, int entitiesCap, int playersCap);

    /** Фильтрация в Rust по общей памяти. */
    public static native int filterShared(String levelName, double radiusXZ, double radiusY, int tick);

    /** Запустить окно статистики. */
    public static native void startStatsWindow();

    /** Получить последние статистические данные. */
    public static native String getLastStats();
    public static native String getLastStatsFor(String levelName);

    /** Обновить белый список (массив FNV-1a хешей id типов сущностей). */
    public static native void updateWhitelist(long[] hashes);
}
