package com.seldanix.sdk;

import com.seldanix.sdk.internal.log.LogHandler;
import com.seldanix.sdk.internal.log.LogLevel;
import com.seldanix.sdk.internal.log.LogManager;
import com.seldanix.sdk.internal.log.LogRecord;

import io.sentry.Sentry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The SDK keeps one state per process; each test starts it anew, as a new process would. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static void newProcess() throws ReflectiveOperationException {
        for (Field field : new Field[]{LogManager.class.getDeclaredField("instance"), SeldaNix.class.getDeclaredField("fcmHandler")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Sentry.close();
    }

    /** Adds a handler at the given level and gives the records that reach it. */
    public static List<LogRecord> recordAt(LogLevel level) {
        List<LogRecord> records = new ArrayList<>();
        LogManager.getInstance().addHandler(new LogHandler() {
            @Override
            public void onLog(LogRecord record) {
                records.add(record);
            }
        }, level);
        return records;
    }
}
