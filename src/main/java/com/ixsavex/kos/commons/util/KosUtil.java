package com.ixsavex.kos.commons.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsavex.kos.commons.util.concurrent.Scheduler;
import com.ixsavex.kos.commons.util.concurrent.SchedulerImpl;
import com.ixsavex.kos.commons.util.concurrent.future.trace.FutureTraceListener;
import com.ixsavex.kos.commons.util.json.JsonWriterCache;
import com.ixsavex.kos.commons.util.json.ObjectMapperFactory;

import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class KosUtil {

    private KosUtil() {}

    private static Scheduler scheduler;

    private static TrustAnchor trustAnchor;

    private static ObjectMapper mapper;

    private static JsonWriterCache writers;

    private static List<FutureTraceListener> traceListeners = new ArrayList<>();

    public static synchronized Scheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new SchedulerImpl(0, 0);
        }
        return scheduler;
    }

    public static TrustAnchor getTrustAnchor() {
        if (trustAnchor == null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate)cf.generateCertificate(
                        KosUtil.class.getClassLoader().getResourceAsStream("caCert.der"));
                trustAnchor = new TrustAnchor(cert, null);
            } catch (Exception ex) {
                log.error("Failed to load trust anchor");
            }
        }
        return trustAnchor;
    }

    public static void enableTestTrustAnchor() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)cf.generateCertificate(
                    KosUtil.class.getResourceAsStream("/testCert.der"));
            trustAnchor = new TrustAnchor(cert, null);
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load trust anchor", ex);
        }
    }

    public static ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = ObjectMapperFactory.getInstance();
        }
        return mapper;
    }

    public static JsonWriterCache getWriters() {
        if (writers == null) {
            writers = new JsonWriterCache();
        }
        return writers;
    }

    public static long currentTimeMs() {
        return System.currentTimeMillis();
    }

    public static long currentMonoMs() {
        return System.nanoTime()/1000000;
    }

    public static void sleep(long ms) {
        getScheduler().sleep(ms);
    }

    public static void execute(Runnable runnable) {
        getScheduler().execute(runnable);
    }

    public static ScheduledFuture<?> scheduleCallback(Runnable command, long delay) {
        return getScheduler().scheduleCallback(command, delay);
    }

    public static void addTraceListener(FutureTraceListener listener) {
        traceListeners.add(listener);
    }

    public static List<FutureTraceListener> getFutureTraceListeners() {
        return traceListeners;
    }
}
