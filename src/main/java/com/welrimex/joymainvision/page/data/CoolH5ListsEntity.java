package com.welrimex.joymainvision.page.data;

/**
 * One page of H5 subjects.
 */
public class CoolH5ListsEntity extends PagedListEntity<CoolH5Entity> {
}
