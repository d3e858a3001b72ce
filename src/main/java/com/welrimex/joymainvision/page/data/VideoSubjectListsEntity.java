package com.welrimex.joymainvision.page.data;

/**
 * One page of a video subject's videos.
 */
public class VideoSubjectListsEntity extends PagedListEntity<VideoSubjectEntity> {
}
