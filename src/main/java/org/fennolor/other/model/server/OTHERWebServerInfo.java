package org.fennolor.other.model.server;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.json.JSONObject;

@Entity
@Table(name = "web_server_info")
public class OTHERWebServerInfo implements Serializable {

	@Id
	@Column(name = "server_id")
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long				id;

	@Column(name = "server_host_url")
	private String				hosturl;

	@Column(name = "server_host_api")
	private String				hostapi;

	/**
	 * With no EnumType given, JPA stores the ordinal, so reordering or inserting
	 * OTHERWebServerType constants changes what existing rows mean.
	 */
	@Enumerated
	@Column(name = "web_server_type")
	private OTHERWebServerType	type;

	@Column(name = "server_vaild")
	private boolean				vaildinfo;

	/**
	 * Kept out of Jackson output; toJSON leaves it out as well.
	 */
	@JsonIgnore
	@Column(name = "server_authcode_public_key")
	private String				secret;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "server_info_update_time")
	private Date				updatetime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "server_info_create_time")
	private Date				createtime;

	/**
	 * Not persisted; filled lazily by getEncryptedHostURL and held only for the life of this
	 * object.
	 */
	@Transient
	private String				encryptedHostURL;

	public String getEncryptedHostURL() {
		// The cache is filled only while it is empty, so after a later setHosturl this still
		// returns the encryption of the earlier URL.
		if (OTHERStringUtils.isEmpty(this.encryptedHostURL)) {
			this.encryptedHostURL = OTHERStringUtils.getEncryptedString(this.hosturl);
		}
		return this.encryptedHostURL;
	}

	public String getHTTPHostURL() {
		if (OTHERStringUtils.isNotEmpty(this.hosturl)) {
			if (this.hosturl.startsWith("rtmp://")) {
				return OTHERWebUtils.rtmpToHttp(this.hosturl);
			} else {
				return this.hosturl;
			}
		}
		return this.hosturl;
	}

	public JSONObject toJSON() {
		// The summary has only createtime, hosturl and type; id, hostapi, the validity flag and
		// secret are left out.
		try {
			JSONObject json = new JSONObject();
			json.put("createtime", OTHERStringUtils.getDefaultTimestampDisplay(this.createtime));
			json.put("hosturl", this.hosturl);
			json.put("type", this.type.name());
			return json;
		} catch (Exception e) {
			// Any exception while building, such as a null type failing at type.name(), gives null
			// rather than a partial object.
			return null;
		}
	}

	/**
	 * @return the secret
	 */
	public String getSecret() {
		return secret;
	}

	/**
	 * @param secret
	 *            the secret to set
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * @return the type
	 */
	public OTHERWebServerType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(OTHERWebServerType type) {
		this.type = type;
	}

	/**
	 * @return the createtime
	 */
	public Date getCreatetime() {
		return createtime;
	}

	/**
	 * @param createtime
	 *            the createtime to set
	 */
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	/**
	 * @return the hostapi
	 */
	public String getHostapi() {
		return hostapi;
	}

	/**
	 * @param hostapi
	 *            the hostapi to set
	 */
	public void setHostapi(String hostapi) {
		this.hostapi = hostapi;
	}

	/**
	 * @return the hosturl
	 */
	public String getHosturl() {
		return hosturl;
	}

	/**
	 * @param hosturl
	 *            the hosturl to set
	 */
	public void setHosturl(String hosturl) {
		this.hosturl = hosturl;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the updatetime
	 */
	public Date getUpdatetime() {
		return updatetime;
	}

	/**
	 * @param updatetime
	 *            the updatetime to set
	 */
	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}

	/**
	 * @return the vaildinfo
	 */
	public boolean isVaildinfo() {
		return vaildinfo;
	}

	/**
	 * @param vaildinfo
	 *            the vaildinfo to set
	 */
	public void setVaildinfo(boolean vaildinfo) {
		this.vaildinfo = vaildinfo;
	}

}
