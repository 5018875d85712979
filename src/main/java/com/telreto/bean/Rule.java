/*
 * Serializable record of one task step: name, step text, points, a finish flag, an upload switch,
 * a picture URL and a task flag. isFinish and task_state both start false.
 */
package com.telreto.bean;

import java.io.Serializable;

public class Rule implements Serializable {
	private String name;
	private String step;
	private boolean isFinish = false;
	private String points;
	/**
	 * A String, unlike the boolean flags, so its values are whatever text the caller stores.
	 */
	private String switch_upload;
	private String pic_url;
	/**
	 * Its accessors are isTask_state and setTask_state.
	 */
	private boolean task_state; //任务开关

	

	public String getSwitch_upload() {
		return switch_upload;
	}

	public void setSwitch_upload(String switch_upload) {
		this.switch_upload = switch_upload;
	}

	public String getPic_url() {
		return pic_url;
	}

	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}

	public boolean isTask_state() {
		return task_state;
	}

	public void setTask_state(boolean task_state) {
		this.task_state = task_state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

}
