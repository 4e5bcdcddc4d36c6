/*
 * Holds a page of posts with its pager. The JSON "list" key reaches the posts field through the
 * annotation, while pager binds by its field name.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.valvarel.model.Post;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostsResult {

	@SerializedName("list")
	private List<Post> posts;

	private Pager pager;

	public Pager getPager() {
		return pager;
	}

	public List<Post> getPosts() {
		return posts;
	}

	public void setPager(Pager pager) {
		this.pager = pager;
	}

	public void setPosts(List<Post> posts) {
		this.posts = posts;
	}
}
