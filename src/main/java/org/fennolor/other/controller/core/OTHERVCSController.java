/*
 * Maps /vcs/{repo}.git plus up to five further path segments onto files of a local repository by
 * forwarding inside the container. Each mapping passes its segments to handleGetRepoFileRequest,
 * which looks the repository up by name, joins .git and the segments with slashes, sets no-cache
 * headers and forwards to the path the VCS service gives. An unknown repository name produces no
 * output from the handler.
 */
package org.fennolor.other.controller.core;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.fennolor.other.model.vcs.VCSRepository;
import org.fennolor.other.platform.vcs.VersionControlSystemService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.ServletContextAware;

@Controller
@RequestMapping("/vcs/*")
public class OTHERVCSController implements ServletContextAware {
	@Autowired
	private VersionControlSystemService versionControlSystemService;

	private ServletContext sc;

	/**
	 * Example: repo demo with segments objects and ab builds .git/objects/ab, which goes to
	 * getWebRepositoryFilePath with the repository.
	 */
	private void handleGetRepoFileRequest(HttpServletRequest request, HttpServletResponse response, String repo,
			String... pv) throws Exception {
		final VCSRepository repository = versionControlSystemService.getLocalRepository(repo);

		if (repository != null) {
			final StringBuilder pvar = new StringBuilder(".git");

			// A varargs call with no segments passes an empty array, not null, so the zero-segment
			// mapping still forwards .git itself.
			if (pv != null) {
				for (final String p : pv) {
					pvar.append("/").append(p);
				}
				// set header

				response.setHeader("Cache-Control", "no-cache,no-store");
				response.setHeader("Expires", "0");
				response.setHeader("Pragma", "no-cache");

				request.getRequestDispatcher(
						versionControlSystemService.getWebRepositoryFilePath(repository, pvar.toString())).
						forward(request, response);
			}
		}
	}

	/**
	 * Paths with more than five segments after the .git part match none of these mappings.
	 */
	@RequestMapping(value = "/{repo}.git")
	public void viewLocalRepoWithZeroParameter(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(value = "repo") String repo) throws Exception {
		handleGetRepoFileRequest(request, response, repo);
	}

	@RequestMapping(value = "/{repo}.git/{pv1}")
	public void viewLocalRepoWithOneParameter(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(value = "repo") String repo, @PathVariable(value = "pv1") String pv1) throws Exception {
		handleGetRepoFileRequest(request, response, repo, pv1);
	}

	@RequestMapping(value = "/{repo}.git/{pv1}/{pv2}")
	public void viewLocalRepoWithTwoParameter(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(value = "repo") String repo, @PathVariable(value = "pv1") String pv1,
			@PathVariable(value = "pv2") String pv2) throws Exception {
		handleGetRepoFileRequest(request, response, repo, pv1, pv2);
	}

	@RequestMapping(value = "/{repo}.git/{pv1}/{pv2}/{pv3}")
	public void viewLocalRepoWithThreeParameter(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(value = "repo") String repo, @PathVariable(value = "pv1") String pv1,
			@PathVariable(value = "pv2") String pv2, @PathVariable(value = "pv3") String pv3) throws Exception {
		handleGetRepoFileRequest(request, response, repo, pv1, pv2, pv3);
	}

	@RequestMapping(value = "/{repo}.git/{pv1}/{pv2}/{pv3}/{pv4}")
	public void viewLocalRepoWithFourParameter(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(value = "repo") String repo, @PathVariable(value = "pv1") String pv1,
			@PathVariable(value = "pv2") String pv2, @PathVariable(value = "pv3") String pv3,
			@PathVariable(value = "pv4") String pv4) throws Exception {
		handleGetRepoFileRequest(request, response, repo, pv1, pv2, pv3, pv4);
	}

	@RequestMapping(value = "/{repo}.git/{pv1}/{pv2}/{pv3}/{pv4}/{pv5}")
	public void viewLocalRepoWithFiveParameter(HttpServletRequest request, HttpServletResponse response,
			@PathVariable(value = "repo") String repo, @PathVariable(value = "pv1") String pv1,
			@PathVariable(value = "pv2") String pv2, @PathVariable(value = "pv3") String pv3,
			@PathVariable(value = "pv4") String pv4, @PathVariable(value = "pv5") String pv5) throws Exception {
		handleGetRepoFileRequest(request, response, repo, pv1, pv2, pv3, pv4, pv5);
	}

	/**
	 * Spring calls this through ServletContextAware before requests are handled.
	 */
	public void setServletContext(final ServletContext sc) {
		this.sc = sc;
	}
}
