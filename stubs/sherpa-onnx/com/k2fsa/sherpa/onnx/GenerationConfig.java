// Stand-in for sherpa-onnx: per-call synthesis options. Only speed changes the stand-in's output
// (it shortens or lengthens each character's tone); the rest is stored and ignored.
package com.k2fsa.sherpa.onnx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GenerationConfig {
    int sid;
    int numSteps;
    float speed = 1.0f;
    Map<String, String> extra = Collections.emptyMap();

    public GenerationConfig() { }

    public void setSid(int value) { sid = value; }
    public void setNumSteps(int value) { numSteps = value; }
    public void setSpeed(float value) { speed = value; }
    public void setExtra(Map<String, String> value) {
        extra = value == null ? Collections.emptyMap() : new HashMap<>(value);
    }
}
