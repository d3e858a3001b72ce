package com.welrimex.joymainvision.page.data;

/**
 * One page of search results.
 */
public class SearchResultsEntity extends PagedListEntity<SearchResultEntity> {
}
