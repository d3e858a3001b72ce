package com.welrimex.joymainvision.page.data;

/**
 * One page of poster subjects.
 */
public class CoolPosterListsEntity extends PagedListEntity<CoolPosterEntity> {
}
