/*
 * Parses a multipart when-object into a predicate over block states. Composite OR and AND objects
 * recurse into their terms, while every other object turns each key into a property test, all of
 * which must hold.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A blockstate-selection predicate from a multipart part. A part applies when every property it
 * names matches the state; a value may list alternatives separated by {@code |}, and any value may
 * be negated with {@code !}. A single {@code OR} or {@code AND} key combines nested conditions.
 */
@FunctionalInterface
interface Condition {

    Condition ALWAYS = state -> true;

    boolean test(BlockState state);

    static Condition parse(JsonObject json) {
        // OR or AND combines terms only when it is the sole key; otherwise it is read as a
        // property name like any other key.
        if (json.size() == 1 && (json.has("OR") || json.has("AND"))) {
            boolean any = json.has("OR");
            List<Condition> terms = new ArrayList<>();

            for (JsonElement term : json.getAsJsonArray(any ? "OR" : "AND")) {
                terms.add(parse(term.getAsJsonObject()));
            }

            return any
                    ? (state -> terms.stream().anyMatch(test -> test.test(state)))
                    : (state -> terms.stream().allMatch(test -> test.test(state)));
        }

        List<Condition> tests = new ArrayList<>();

        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            tests.add(property(entry.getKey(), entry.getValue().getAsString()));
        }

        // An empty object yields a condition that always passes, since allMatch on no tests is
        // true.
        return state -> tests.stream().allMatch(test -> test.test(state));
    }

    private static Condition property(String name, String alternatives) {
        List<Condition> any = new ArrayList<>();

        for (String alternative : alternatives.split("\\|")) {
            boolean negated = alternative.startsWith("!");
            String wanted = negated ? alternative.substring(1) : alternative;
            // Each alternative compares exactly. A negated one passes for any other value,
            // including a property the state lacks, so facing !north passes for south, for east or
            // for a missing facing, and fails only for north.
            any.add(state -> wanted.equals(state.get(name)) != negated);
        }

        return state -> any.stream().anyMatch(test -> test.test(state));
    }
}
