package net.sf.torlevia.util;

import java.awt.Rectangle;
import java.util.Map;

public class JaroWinklerSimilarity {
  private static final double MIN_SIMILARITY = 0.8;

  /**
   * The rectangle of the word most similar to the accessor, or null when no word reaches a
   * Jaro-Winkler similarity of 0.8.
   */
  public static Rectangle findMatchingWord(Map<String, Rectangle> words, String accessor) {
    org.apache.commons.text.similarity.JaroWinklerSimilarity similarity
        = new org.apache.commons.text.similarity.JaroWinklerSimilarity();
    Rectangle bestRectangle = null;
    double bestScore = MIN_SIMILARITY;
    for (Map.Entry<String, Rectangle> word : words.entrySet()) {
      double score = similarity.apply(word.getKey(), accessor);
      if (score >= bestScore) {
        bestScore = score;
        bestRectangle = word.getValue();
      }
    }
    return bestRectangle;
  }
}
