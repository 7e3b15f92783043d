/*
 * Holds a voice recording as an Audio that also keeps amplitude history. addSample, called while
 * recording, feeds a 10-slot ring of recent values and a thinned long-term list. getSampleBars
 * reduces that list to at most 50 bars, toJson saves the bars as "amplitude_samples", and the JSON
 * constructor loads them back. Visitors are routed to visitVoice.
 */
package com.ixrora.video360editor.model;

import com.ixrora.videoencoder.models.Rational;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  Voice extends Audio {

    /**
     * Transient, because the samples are saved explicitly as bars in toJson.
     */
    private transient List<Integer> amplitudeSamples = new ArrayList<>(100);
    /**
     * Only counters that are multiples of this step are stored once it exceeds 1. It doubles on
     * each thinning.
     */
    private int sampleStep = 1;
    /**
     * Ring buffer indexed by counter modulo 10.
     */
    private int[] recentSamples = new int[10]; // 10 sample buffer

    public Voice(String filePath) {
        super(filePath);
    }

    /**
     * Loaded samples are the saved bars, so a restored voice starts with at most 50 of them.
     */
    Voice(JSONObject jsonObject) {
        super(jsonObject);

        JSONArray sampleArray = jsonObject.optJSONArray("amplitude_samples");
        if (sampleArray != null) {
            for (int i = 0; i < sampleArray.length(); i++) {
                amplitudeSamples.add(i,sampleArray.optInt(i,0));
            }
        }
    }

    @Override
    public void accept(MediaVisitor mediaVisitor) {
        mediaVisitor.visitVoice(this);
    }

    /**
     * Records an amplitude sample; once more than 100 are kept,
     * every other one is dropped and the sampling step is doubled
     */
    public void addSample(int counter, int amplitude) {

        // For example, counter 23 writes slot 3 and overwrites the value from counter 13.
        recentSamples[counter % recentSamples.length] = amplitude;

        int number = amplitudeSamples.size();
        if (number > 100) {
            sampleStep *= 2;
            for (int i = number; i >= 0; i--) {
                if (i % 2 == 0) {
                    amplitudeSamples.remove(i);
                }
            }
        }

        // With a step of 4, only counters 0, 4, 8 and so on are added.
        if (sampleStep == 1 || counter % sampleStep == 0) {
            amplitudeSamples.add(amplitude);
        }
    }

    /**
     * Fewer than 50 samples are copied one to one. Otherwise, sample i is taken when the
     * denominator times i plus some r below the denominator is a multiple of the numerator. With
     * 100 samples the ratio is 100/50, and only even i with r = 0 qualify, giving samples 0, 2, …,
     * 98.
     */
    public int[] getSampleBars()
    {
        int count = Math.min(50,amplitudeSamples.size());
        int[] bars = new int[count];
        if (amplitudeSamples.size() < 50 )
        {
            //simple case all samples fit at 1 : 1 ratio
            for (int i = 0; i < amplitudeSamples.size(); i++)
            {
                bars[i] = amplitudeSamples.get(i);
            }
        }
        else
        {
            //Sample amplitudes (filter + transform)
            Rational ratio = new Rational(amplitudeSamples.size(),bars.length);
            int b = 0;

            outer: for (int i = 0; i < amplitudeSamples.size(); i++)
            {
                for (int r = 0; r < ratio.getDenominator(); r++)
                {
                    if ((ratio.getDenominator() * i + r) % ratio.getNumerator() == 0)
                    {
                        bars[b] = amplitudeSamples.get(i);
                        b++;
                        if (b >= bars.length)
                        {
                            break outer;
                        }
                    }
                }
            }
        }

        return bars;
    }

    public int[] getRecentSamples() {
        // Returns the live buffer, not a copy, so later samples overwrite what the caller holds.
        return recentSamples;
    }

    @Override
    public JSONObject toJson() {
        // Saves the reduced bars rather than the full history, so a reload holds at most 50
        // samples.
        JSONObject object = super.toJson();
        int[] bars = getSampleBars();
        JSONArray array = new JSONArray();
        for (int bar : bars) {
            array.put(bar);
        }
        try {
            object.put("amplitude_samples",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  object;
    }
}
