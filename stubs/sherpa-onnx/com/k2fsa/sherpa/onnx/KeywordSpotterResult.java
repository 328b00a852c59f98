// Stand-in for sherpa-onnx: the outcome of the last decode step; keyword is empty unless the
// stand-in spotter fired on that step.
package com.k2fsa.sherpa.onnx;

public final class KeywordSpotterResult {
    private final String keyword;

    KeywordSpotterResult(String keyword) { this.keyword = keyword; }

    public String getKeyword() { return keyword; }
}
