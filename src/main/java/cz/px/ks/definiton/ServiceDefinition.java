package cz.px.ks.definiton;

import cz.px.ks.remote.ApiEndpoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Definition of one service: its endpoint, input and output fields in poradi order.
 */
public class ServiceDefinition {

    private final ServiceCode serviceCode;
    private final ApiEndpoint endpoint;
    private final boolean simpleReturnValue;
    private final List<InputFieldDefinition> inputFields;
    private final List<OutputFieldDefinition> outputFields;

    private ServiceDefinition(Builder b) {
        serviceCode = b.serviceCode;
        endpoint = b.endpoint;
        simpleReturnValue = b.simpleReturnValue;
        inputFields = List.copyOf(b.inputFields);
        outputFields = List.copyOf(b.outputFields);
    }

    public ServiceCode serviceCode() {
        return serviceCode;
    }

    public ApiEndpoint endpoint() {
        return endpoint;
    }

    public boolean isSimpleReturnValue() {
        return simpleReturnValue;
    }

    public boolean containsInputFields() {
        return !inputFields.isEmpty();
    }

    public List<InputFieldDefinition> inputFields() {
        return inputFields;
    }

    public List<OutputFieldDefinition> outputFields() {
        return outputFields;
    }

    /**
     * Collects the fields of a service while the API definition is read.
     */
    public static class Builder {
        private final ServiceCode serviceCode;
        private final ApiEndpoint endpoint;
        private boolean simpleReturnValue;
        private final List<InputFieldDefinition> inputFields = new ArrayList<>();
        private final List<OutputFieldDefinition> outputFields = new ArrayList<>();

        public Builder(ServiceCode serviceCode, ApiEndpoint endpoint) {
            this.serviceCode = serviceCode;
            this.endpoint = endpoint;
        }

        public void setSimpleReturnValue(boolean simpleReturnValue) {
            this.simpleReturnValue = simpleReturnValue;
        }

        /** A feed record service, whose record layout comes with the input fields. */
        public boolean isFeedService() {
            return !serviceCode.isNotFeed();
        }

        public void addInputField(InputFieldDefinition f) {
            inputFields.add(f);
        }

        public void addOutputField(OutputFieldDefinition f) {
            outputFields.add(f);
        }

        /**
         * Sorts the fields by poradi and places the input fields in the flat data: the first
         * value starts at position 2 (1-based), each next one 3 characters after the previous.
         */
        public ServiceDefinition build() {
            inputFields.sort(Comparator.comparingInt(f -> f.poradi));
            outputFields.sort(Comparator.comparingInt(f -> f.poradi));
            int offset = 1;
            for (InputFieldDefinition f : inputFields) {
                if (f.type().is(FieldType.ID.B, FieldType.ID.X, FieldType.ID.Y))
                    continue;
                f.start = offset;
                offset += f.type().representationLength() + 3;
            }
            return new ServiceDefinition(this);
        }
    }
}
