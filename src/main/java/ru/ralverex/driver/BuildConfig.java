package ru.ralverex.driver;

/**
 * Автогенерируемый класс. НЕ РЕДАКТИРОВАТЬ.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.ralverex.driver";
    public static final String BASE_URL = "https://panel.service.example:8443";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    /** Активный flavor. */
    public static final String FLAVOR = "direct";

    /** true — обновление через самоинсталляцию APK. */
    public static final boolean SELF_UPDATE = true;

    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "1.0.73";
}
