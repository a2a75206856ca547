/*
 * Checks ReportManager's error reports against the shared SERVER. Each test calls init and waits
 * until the private report configuration says reporting is on. It then fires reports and reads the
 * bodies that arrive on /v1/report. The first test runs with the payment SDK reset and IdManager's
 * ids cleared. The second first drives an unpaid payment to its invoice error, then checks that
 * exactly one report reaches the server and that it describes the invoice fetch.
 */
package ir.melderel.billingclient.report;

import static ir.melderel.billingclient.web.PaymentSupport.SERVER;
import static ir.melderel.billingclient.web.PaymentSupport.app;
import static testsupport.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ir.melderel.billingclient.report.models.InitReportResponse;
import ir.melderel.billingclient.report.models.Method;
import ir.melderel.billingclient.report.models.Scenario;
import ir.melderel.billingclient.utils.IdManager;
import ir.melderel.billingclient.web.PaymentSupport;
import ir.melderel.billingclient.web.PaymentSupport.Outcome;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BillingStandIn.Received;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    /**
     * Reads the private static reportConfig by reflection, because init fills it asynchronously
     * and exposes no getter. Reflection failures become IllegalStateException so the waiting test
     * fails at once.
     */
    private static boolean reportingOn() {
        try {
            Field field = ReportManager.class.getDeclaredField("reportConfig");
            field.setAccessible(true);
            return ((InitReportResponse) field.get(null)).getReportEnabled();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void reportsWithoutPaymentInit() throws Exception {
        PaymentSupport.resetSdk();
        // IdManager as a process finds it that has not started the payment SDK.
        for (String name : new String[] {"_installId", "_sdkSessionId"}) {
            Field field = IdManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ReportManager.init(app(), "com.example.market");
        // Report init runs off the test thread against the reportInitUrl that PaymentSupport's
        // static block publishes, so reporting is polled rather than assumed.
        until(ReportManagerTest::reportingOn);
        ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.CONSUME, 500, "consume failed");
        // The report is posted asynchronously; until keeps the main looper running and gives up
        // after ten seconds.
        until(() -> !SERVER.receivedOn("/v1/report").isEmpty());
        JSONObject report = new JSONObject(SERVER.receivedOn("/v1/report").get(0).body);
        assertEquals(500, report.getInt("errorCode"));
        assertEquals(IdManager.INSTANCE.getSdkSessionId(), report.getString("sdkSessionId"));
    }

    @Test
    public void failingInvoiceIsReportedOnce() throws Exception {
        PaymentSupport.initSdk();
        ReportManager.init(app(), "com.example.market");
        until(ReportManagerTest::reportingOn);
        Outcome outcome = new Outcome();
        // The payment is never added to paidIds, so the flow ends in the invoice error whose
        // report is checked below.
        String sessionId = PaymentSupport.payThroughDeepLink(PaymentSupport.startPayment("coins", outcome)).sessionId;
        until(() -> outcome.error != null);
        // Codes 0 and -1005 are expected to produce no report, so the single report counted below
        // must come from the failed invoice fetch.
        ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.CONSUME, 0, "none");
        ReportManager.reportErrorIfNeeded(Scenario.WEB, Method.CONSUME, -1005, "cancelled");
        until(() -> !SERVER.receivedOn("/v1/report").isEmpty());
        // Extra time for any further report to arrive, so the size check would catch a duplicate.
        Thread.sleep(200);

        List<Received> reports = SERVER.receivedOn("/v1/report");
        assertEquals(1, reports.size());
        // The report's header must carry the session id of the payment that failed.
        assertEquals(sessionId, reports.get(0).header("X-SDK-SESSION-ID"));
        JSONObject report = new JSONObject(reports.get(0).body);
        assertEquals(402, report.getInt("errorCode"));
        assertEquals("GET_INVOICE", report.getString("method"));
        assertEquals(SERVER.baseUrl(), report.getString("host"));
        assertTrue(report.getString("diagnostics").contains("Invoice fetch failed"));
    }
}
