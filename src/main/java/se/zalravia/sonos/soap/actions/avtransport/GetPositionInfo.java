/*
 * Sends GetPositionInfo for InstanceID "0"; its reply reaches a caller only through an invoker
 * listener.
 */
package se.zalravia.sonos.soap.actions.avtransport;

public class GetPositionInfo extends AVTransportAction {
    @Override
    public String getAction() {
        return "GetPositionInfo";
    }

    @Override
    public Argument[] getArguments() {
        return new Argument[]{new Argument("InstanceID", "0")};
    }
}
