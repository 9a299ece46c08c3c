/*
 * Empty common superclass for several DTOs; it adds no fields or behaviour.
 */
package com.fenvovio.treasurehunt.dto;

public class BaseDto {

}
