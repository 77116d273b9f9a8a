/*
 * Checks JSON handling through the shared mapper from KosUtil. It writes a FutureWork with the
 * FutureWork.View view and reads it back as a tree, so that view filtering can be asserted field
 * by field. It also binds a bean and a fragment from JSON that carries extra properties.
 */
package com.ixsavex.kos.commons.util.json;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.JsonNode;
import com.ixsavex.kos.commons.util.KosUtil;
import com.ixsavex.kos.commons.util.concurrent.future.FutureWork;
import com.ixsavex.kos.commons.util.json.fragments.AppInfoFragment;
import com.ixsavex.studio.commons.beans.Organization;

import org.junit.jupiter.api.Test;

class JsonViewTest {
    interface Other {
    }

    /**
     * Has one field per view, so the serialized clientData shows which view was applied to the
     * client data.
     */
    public static class Data {
        @JsonView(Other.class)
        public String shown = "yes";
        @JsonView(FutureWork.View.class)
        public String notInOther = "no";
    }

    @Test
    void futureWorkSerializesClientDataAndAttributesByView() throws Exception {
        FutureWork work = new FutureWork("work", 0);
        // The client data is registered under Other. The writer uses FutureWork.View, yet the
        // assertions expect the Other field and not the FutureWork.View field, so the view given
        // here governs the client data.
        work.setClientData(new Data(), Other.class);
        // Of the three attributes, the test expects only the one tagged with the writer's view to
        // appear, and the hidden one never.
        work.setClientAttribute("inView", 42, FutureWork.View.class);
        work.setClientAttribute("otherView", "x", Other.class);
        work.setHiddenClientAttribute("hidden", "secret");

        JsonNode json = KosUtil.getMapper().readTree(
                KosUtil.getMapper().writerWithView(FutureWork.View.class).writeValueAsString(work));
        assertEquals(work.getId(), json.get("id").asInt());
        assertEquals("yes", json.get("clientData").get("shown").asText());
        assertFalse(json.get("clientData").has("notInOther"));
        assertEquals(42, json.get("attrs").get("inView").asInt());
        assertFalse(json.get("attrs").has("otherView"));
        assertFalse(json.get("attrs").has("hidden"));
        assertFalse(json.has("estimatedTimeMs"));
    }

    @Test
    void beansAndFragmentsBindFromJson() throws Exception {
        Organization org = KosUtil.getMapper().readValue(
                "{\"id\":\"o1\",\"name\":\"Acme\",\"authority\":\"acme\",\"extra\":true}", Organization.class);
        assertEquals("o1", org.getId());
        assertEquals("acme", org.getAuthority());

        AppInfoFragment app = KosUtil.getMapper().readValue("{\"appId\":\"a1\",\"appClass\":\"x.App\",\"other\":1}", AppInfoFragment.class);
        assertTrue(app.isValid());
        // The JSON gives no libDir, so "lib" is the expected default. isValid holds with appId and
        // appClass set and fails on an empty fragment.
        assertEquals("lib", app.getLibDir());
        assertFalse(new AppInfoFragment().isValid());
    }
}
