/*
 * Implements the set and add variable statements: it computes the new value as text, writes it
 * through the context, and logs a reason in German when the write is refused.
 */
package eu.mc.sync.logic.services.flow;

/** The two variable blocks: set and add. */
final class FlowVariableBlocks {

    private FlowVariableBlocks() {
    }

    static void store(String type, FlowArgs args, FlowContext context) {
        String scope = args.text("scope");
        String name = args.text("name");
        // Add reads the current value as a number and adds the amount; set just converts the raw
        // value to text.
        String value = "action.var.add".equals(type)
                ? added(args, context, scope, name)
                : FlowValues.asText(args.raw("value"));
        // A refused write does not fail the flow; it only leaves a line in the run log.
        if (!context.setVariable(scope, name, value)) {
            context.log("Variable '" + name + "' nicht gespeichert: " + why(scope));
        }
    }

    private static String why(String scope) {
        // In the flow scope a refusal can only come from the count limits; any other scope belongs
        // to the bot.
        return FlowVariables.SCOPE_FLOW.equals(scope)
                ? "zu viele Variablen."
                : "der Bereich '" + scope + "' liegt beim Bot.";
    }

    /** The variable's current number plus the amount, as text. */
    private static String added(FlowArgs args, FlowContext context, String scope, String name) {
        double amount = args.number("amount");
        // Example: a current value of "4" with an amount of 2.5 yields 6.5, converted back to
        // text.
        return FlowValues.asText(FlowValues.asNumber(context.variable(scope, name)) + amount);
    }
}
