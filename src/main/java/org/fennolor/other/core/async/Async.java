/*
 * Chains AsyncStep instances in the order they are added and runs them as one pipeline: execute
 * feeds each step's output into the next and records every output under the step's id, while then
 * lets a whole chain serve as a step inside another chain. steps and idArray grow together in
 * addStep, the only place either is appended to. toString writes the step entries as JSON through
 * Jackson, and fromString reads such an array back, loading each step's class by name and adding
 * it under its stored id. rebuild runs on each step as it is added and again for all steps when
 * the chain itself is rebuilt.
 */
package org.fennolor.other.core.async;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Async<Tp> implements AsyncStep<Tp> {

    @Override
    public Tp then(Tp input) throws Exception {
        // As a step, the chain hands on its last step's output; without steps, its input.
        Map<String, Tp> results = execute(input);
        return idArray.isEmpty() ? input : results.get(idArray.get(idArray.size() - 1));
    }

    @Override
    public void rebuild() {
        for(AsyncStepInfo<Tp> step : steps) {
            step.getStep().rebuild();
        }
    }

    /**
     * Ids in the order steps were added, parallel to steps; the getter returns this list itself.
     */
    private final List<String> idArray = new ArrayList<>();

    public List<String> getIdArray() {
        return idArray;
    }

    private final class AsyncStepInfo<Tp> {

        private String id;
        private String type;
        private AsyncStep<Tp> step;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public AsyncStep<Tp> getStep() {
            return step;
        }

        public void setStep(AsyncStep<Tp> step) {
            this.step = step;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    private List<AsyncStepInfo<Tp>> steps = new ArrayList<>();

    public Async addStep(AsyncStep<Tp> step) {

        // A random UUID keeps generated ids distinct, so each step's result gets its own entry.
        return this.addStep(UUID.randomUUID().toString(), step);
    }

    public Async addStep(String id, AsyncStep<Tp> step) {
        AsyncStepInfo<Tp> stepInfo = new AsyncStepInfo<>();
        stepInfo.setStep(step);
        stepInfo.setType(step.getClass().getName());
        stepInfo.setId(id);
        steps.add(stepInfo);
        // Every added step is rebuilt once here, including steps fromString has just read.
        step.rebuild();

        idArray.add(id);

        return this;
    }

    public Async addSteps(List<AsyncStep<Tp>> steps) {

        for (AsyncStep<Tp> step : steps) {
            this.addStep(step);
        }

        return this;
    }

    public Map<String, Tp> execute(Tp inputArray) throws Exception {
        Map<String, Tp> results = new HashMap<>();
        Iterator<AsyncStepInfo<Tp>> iterator = steps.iterator();
        AsyncStepInfo<Tp> stepInfo;
        while (iterator.hasNext()) {
            stepInfo = iterator.next();
            inputArray = stepInfo.getStep().then(inputArray);
            // Each step receives the previous step's output, the first step the argument; a step
            // added twice under one id leaves only its later output in results, and an exception
            // from a step ends the run with no results returned.
            results.put(stepInfo.getId(), inputArray);
        }
        return results;
    }

    @Override
    public String toString() {

        try {

            return OTHERObjectMapperUtils.newObjectMapper().writeValueAsString(steps);
        } catch (Throwable ex) {
            // Any failure in serialization yields an empty JSON array instead of an exception.
            return new JSONArray().toString();
        }

    }

    public void fromString(String input) throws Exception {
        ObjectMapper mapper = OTHERObjectMapperUtils.newObjectMapper();

        JSONArray stepsArray = new JSONArray(input);

        JSONObject stepInfoJSON;
        String id;
        Class<?> stepType;
        AsyncStep<Tp> step;

        for (int i = 0; i < stepsArray.length(); i++) {
            stepInfoJSON = stepsArray.getJSONObject(i);
            id = stepInfoJSON.optString("id");
            // The type is looked up without initializing the class and checked against AsyncStep
            // before Jackson creates any instance of it.
            stepType = Class.forName(stepInfoJSON.optString("type"), false, Async.class.getClassLoader());
            if (!AsyncStep.class.isAssignableFrom(stepType)) {
                throw new IllegalArgumentException("type is not an AsyncStep: " + stepType.getName());
            }
            step = (AsyncStep) mapper.readValue(stepInfoJSON.getJSONObject("step").toString(), stepType);
            this.addStep(id, step);
        }
    }

}
