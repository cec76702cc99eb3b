// Stand-in for the host platform's workflow execution handed to workflow plug-ins.
package kd.bos.workflow.api;

public interface AgentExecution {
    /** The pk of the bill the workflow runs for. */
    String getBusinessKey();
}
