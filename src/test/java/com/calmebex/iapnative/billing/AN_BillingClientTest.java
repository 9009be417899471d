/*
 * Drives AN_BillingClient's static, id-based calls against BillingServiceStandIn and checks the
 * newest JSON result each time. A client comes from NewBuilder then Build, each returning
 * linked-object JSON whose m_HashCode feeds the next call. The tests cover connecting and feature
 * checks, a failed setup, product details with a purchase flow, and owned purchases through
 * acknowledge and consume.
 */
package com.calmebex.iapnative.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingServiceStandIn;
import com.calmebex.iapnative.core.interfaces.AN_CallbackJsonHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AN_BillingClientTest {
    /**
     * Results in arrival order; each assertion reads the newest right after a call, so it relies
     * on that call having reached the handler before returning.
     */
    private final List<JsonObject> received = new ArrayList<>();
    private final AN_CallbackJsonHandler handler = json -> received.add(JsonParser.parseString(json).getAsJsonObject());

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        BillingServiceStandIn.failSetup(null, null);
    }

    /**
     * Reads the id from linked-object JSON; {"m_HashCode":3} gives 3.
     */
    private static int id(String linkedObjectJson) {
        return JsonParser.parseString(linkedObjectJson).getAsJsonObject().get("m_HashCode").getAsInt();
    }

    /**
     * NewBuilder's id goes into Build and Build's id is the client; the same handler fills both of
     * StartConnection's callback slots, so the setup result lands in received.
     */
    private int connectedClient() {
        int client = id(AN_BillingClient.Build(id(AN_BillingClient.NewBuilder()), handler));
        AN_BillingClient.StartConnection(client, handler, handler);
        return client;
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has arrived yet.
     */
    private JsonObject last() {
        return received.get(received.size() - 1);
    }

    /**
     * A failure shows as m_IsSucceeded false, the expected code and a non-empty message, the
     * fields SA_Result serializes.
     */
    private static void assertFailed(JsonObject result, int code) {
        assertFalse(result.get("m_IsSucceeded").getAsBoolean());
        assertEquals(code, result.get("m_ErrorCode").getAsInt());
        assertFalse(result.get("m_ErrorMessage").getAsString().isEmpty());
    }

    @Test
    public void clientConnectsReportsFeaturesAndEnds() {
        int client = connectedClient();
        assertTrue(last().get("m_IsSucceeded").getAsBoolean());
        assertTrue(AN_BillingClient.IsReady(client));
        // Features report FEATURE_NOT_SUPPORTED until supportFeature names them.
        assertEquals(BillingResponseCode.FEATURE_NOT_SUPPORTED, AN_BillingClient.IsFeatureSupported(client, "subscriptions"));
        BillingServiceStandIn.supportFeature("subscriptions");
        assertEquals(BillingResponseCode.OK, AN_BillingClient.IsFeatureSupported(client, "subscriptions"));

        AN_BillingClient.EndConnection(client);
        assertFalse(AN_BillingClient.IsReady(client));
        // A query on an ended client still answers through the handler, with SERVICE_DISCONNECTED
        // instead of an exception.
        AN_BillingClient.QueryPurchasesAsync(client, "inapp", handler);
        assertFailed(last(), BillingResponseCode.SERVICE_DISCONNECTED);
    }

    @Test
    public void failedSetupCarriesItsCodeAndMessage() {
        // Requested before connecting, so the setup result carries exactly this code and message.
        BillingServiceStandIn.failSetup(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is unavailable");
        int client = connectedClient();
        assertFailed(last(), BillingResponseCode.BILLING_UNAVAILABLE);
        assertEquals("Billing is unavailable", last().get("m_ErrorMessage").getAsString());
        assertFalse(AN_BillingClient.IsReady(client));
    }

    @Test
    public void productDetailsOfRegisteredProductsOnlyAndAPurchaseEndsUnpaid() throws Exception {
        BillingServiceStandIn.registerProduct("gems_100", "inapp", "100 Gems", "$0.99");
        BillingServiceStandIn.registerProduct("gems_500", "inapp", "500 Gems", "$3.99");
        int client = connectedClient();

        // Of three ids only the two registered ones come back, in the order asked, and the unknown
        // one does not fail the query.
        AN_BillingClient.QuerySkuDetailsAsync(client,
                "{\"m_Type\":\"inapp\",\"m_SkusList\":[\"gems_100\",\"gems_500\",\"unknown\"]}", handler);
        JsonArray details = last().getAsJsonArray("m_SkuDetails");
        assertEquals(2, details.size());
        // Each entry is itself a JSON string, so it is parsed a second time to read productId and
        // price.
        JsonObject first = JsonParser.parseString(details.get(0).getAsString()).getAsJsonObject();
        assertEquals("gems_100", first.get("productId").getAsString());
        assertEquals("$0.99", first.get("price").getAsString());

        JsonObject flowParams = new JsonObject();
        // The second product's details string is sent back unchanged for AN_BillingFlowParams to
        // rebuild.
        flowParams.addProperty("m_SkuDetails", details.get(1).getAsString());
        AN_BillingClient.LaunchBillingFlow(client, flowParams.toString());
        // The flow ends as USER_CANCELED with an empty purchase list.
        assertFailed(last(), BillingResponseCode.USER_CANCELED);
        assertEquals(0, last().getAsJsonArray("m_Purchases").size());
    }

    @Test
    public void ownedPurchasesAreListedAcknowledgedAndConsumed() {
        int client = connectedClient();
        // With nothing owned yet, the query returns an empty m_Purchases array.
        AN_BillingClient.QueryPurchasesAsync(client, "subs", handler);
        assertEquals(0, last().getAsJsonArray("m_Purchases").size());

        BillingServiceStandIn.addPurchase("vip_pass", "subs", "token-7");
        AN_BillingClient.QueryPurchasesAsync(client, "subs", handler);
        JsonArray purchases = last().getAsJsonArray("m_Purchases");
        assertEquals(1, purchases.size());
        // m_OriginalJson is the purchase's raw JSON, which includes the token given to
        // addPurchase.
        assertTrue(purchases.get(0).getAsJsonObject().get("m_OriginalJson").getAsString().contains("token-7"));
        AN_BillingClient.QueryPurchaseHistoryAsync(client, "subs", handler);
        assertEquals(1, last().getAsJsonArray("m_PurchaseHistoryRecords").size());

        AN_BillingClient.AcknowledgePurchase(client, "{\"m_PurchaseToken\":\"token-7\"}", handler);
        assertTrue(last().get("m_IsSucceeded").getAsBoolean());
        AN_BillingClient.ConsumeAsync(client, "{\"m_PurchaseToken\":\"token-7\"}", handler);
        assertTrue(last().get("m_IsSucceeded").getAsBoolean());
        // The consume result echoes the token it was made for.
        assertEquals("token-7", last().get("m_PurchaseToken").getAsString());

        // A second consume of the same token fails as not owned, as does acknowledging a token
        // never added.
        AN_BillingClient.ConsumeAsync(client, "{\"m_PurchaseToken\":\"token-7\"}", handler);
        assertFailed(last(), BillingResponseCode.ITEM_NOT_OWNED);
        AN_BillingClient.AcknowledgePurchase(client, "{\"m_PurchaseToken\":\"unknown\"}", handler);
        assertFailed(last(), BillingResponseCode.ITEM_NOT_OWNED);
    }
}
