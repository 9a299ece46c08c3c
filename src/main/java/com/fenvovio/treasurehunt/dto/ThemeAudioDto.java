/*
 * Carries three String values, named for answer and arrival events, through plain getters and
 * setters; with no constructor that sets them, each stays null until set.
 */
package com.fenvovio.treasurehunt.dto;

import java.io.Serializable;

public class ThemeAudioDto implements Serializable{
  
  /**
   * Fixed at 1 so serialized forms stay readable while the set of fields is unchanged.
   */
  private static final long serialVersionUID = 1L;
  private String wrongAnswer;
  private String destinationReach;
  private String correctAnswer;

  public String getWrongAnswer() {
    return wrongAnswer;
  }

  public void setWrongAnswer(String wrongAnswer) {
    this.wrongAnswer = wrongAnswer;
  }

  public String getDestinationReach() {
    return destinationReach;
  }

  public void setDestinationReach(String destinationReach) {
    this.destinationReach = destinationReach;
  }

  public String getCorrectAnswer() {
    return correctAnswer;
  }

  public void setCorrectAnswer(String correctAnswer) {
    this.correctAnswer = correctAnswer;
  }
}
