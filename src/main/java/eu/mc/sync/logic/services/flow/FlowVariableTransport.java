package eu.mc.sync.logic.services.flow;

/** Carries one variable report to the API. */
public interface FlowVariableTransport {

    FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot);
}
