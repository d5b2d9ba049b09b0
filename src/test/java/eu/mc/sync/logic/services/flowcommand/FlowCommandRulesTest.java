package eu.mc.sync.logic.services.flowcommand;

import eu.mc.sync.TestPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FlowCommandRulesTest {

    /**
     * who and times are required and loud is optional, in that order.
     */
    private static FlowCommandInfo greet(String help) {
        return new FlowCommandInfo("greet", help, Arrays.asList(new FlowCommandInfo.Arg("who", "player", "", true),
                new FlowCommandInfo.Arg("loud", "bool", "", false), new FlowCommandInfo.Arg("times", "int", "", true)));
    }

    @Test
    void usageMarksRequiredAndOptionalArguments() {
        // Required arguments show as <name> and optional ones as [name], in declared order. A
        // command without arguments is just its name.
        assertEquals("/greet <who> [loud] <times>", greet("").usage());
        assertEquals(2, greet("").requiredCount());
        assertEquals("/bye", FlowCommandInfo.plain("bye").usage());
        assertEquals(0, FlowCommandInfo.plain("bye").requiredCount());
    }

    @Test
    void registersAChangedListOnlyAndRetriesARefusal() {
        final List<List<FlowCommandInfo>> registered = new ArrayList<List<FlowCommandInfo>>();
        final boolean[] accept = {false};
        TestPlatform platform = new TestPlatform() {
            @Override
            public boolean registerFlowCommands(List<FlowCommandInfo> wanted) {
                registered.add(wanted);
                return accept[0];
            }
        };
        final List<List<FlowCommandInfo>> fetched = new ArrayList<List<FlowCommandInfo>>();
        // Each refresh consumes the next fetched answer: refused, accepted, unchanged, null, then
        // changed help.
        FlowCommandService service = new FlowCommandService(platform, () -> fetched.remove(0));
        fetched.addAll(Arrays.asList(Collections.singletonList(greet("Hi")), Collections.singletonList(greet("Hi")),
                Collections.singletonList(greet("Hi")), null, Collections.singletonList(greet("Hello"))));

        // A refused registration is not remembered, so the same list is offered again and
        // accepted.
        assertFalse(service.refresh());
        accept[0] = true;
        assertTrue(service.refresh());
        assertFalse(service.refresh());
        assertFalse(service.refresh());
        // Neither the unchanged list nor the null answer is registered. The third registration
        // comes only when the help text changes.
        assertEquals(2, registered.size());
        assertTrue(service.refresh());
        assertEquals(Collections.singletonList(greet("Hello")), registered.get(2));
    }
}
