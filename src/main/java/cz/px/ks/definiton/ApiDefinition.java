/*
 * Looks up a service by full code, in the PSE map first and then CDCP, so a code in both yields
 * PSE's definition and a code in neither yields empty.
 */
package cz.px.ks.definiton;

import java.util.Map;
import java.util.Optional;

/**
 * Services of both servers, found by their full service code.
 */
public class ApiDefinition {

    private final Map<ServiceCode, ServiceDefinition> cdcp;
    private final Map<ServiceCode, ServiceDefinition> pse;

    public ApiDefinition(Map<ServiceCode, ServiceDefinition> cdcp, Map<ServiceCode, ServiceDefinition> pse) {
        this.cdcp = cdcp;
        this.pse = pse;
    }

    public Optional<ServiceDefinition> get(ServiceCode code) {
        ServiceDefinition d = pse.get(code);
        return Optional.ofNullable(d != null ? d : cdcp.get(code));
    }
}
