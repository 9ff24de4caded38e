package org.fennolor.other.platform.vcs;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERFileUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERZipUtils;
import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.fennolor.other.model.vcs.VCSException;
import org.fennolor.other.model.vcs.VCSRepository;
import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.storage.file.FileRepository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.ServletContextAware;

/**
 * The container supplies the servlet and application contexts through the two setter callbacks.
 * When no servlet context is set, new repositories go to the temp directory and their records are
 * not saved.
 */
@Service("versionControlSystemService")
public class VersionControlSystemServiceImpl implements VersionControlSystemServiceGateway,ServletContextAware,
	ApplicationListener<OTHERWebSystemInitializeEvent>,VersionControlSystemService,ApplicationContextAware{

	private ServletContext sc;
	
	private ApplicationContext ac;
	
	@Autowired
	private OTHERWebSystemService otherWebSystem;
	
	@Autowired
	private CommonDao<VCSRepository> vcsRepositoryDao;
	
	/**
	 * Path relative to the web root. Packed archives are placed in one subfolder per repository
	 * name below it.
	 */
	private static String mainRepoDirectoryPath="/WEB-INF/vcs/main_repo";
	
	/**
	 * Needs at least two characters, starting and ending with a digit with only digits and dots
	 * between. "1.0.2" and "10" match, but "1" and "1." do not.
	 */
	private static Pattern PATTERN_APTMS_VERSION=Pattern.compile("^[0-9]{1}[0-9.]*[0-9]{1}$");
	
	/**
	 * Optional alphanumeric name, one comparison operator, then a version under the same rule as
	 * above. For "core>=1.2", the alternation first tries ">" and fails on "=", then backtracks to
	 * ">=" and matches. "core=5" fails because the version is a single digit.
	 */
	private static Pattern PATTERN_APTMS_QSTRING=Pattern.compile("^[0-9A-Za-z]*(>|<|=|>=|<=)[0-9]{1}[0-9.]*[0-9]{1}$");
	
	private SchemaFactory factory;
	
	/**
	 * Loaded by initCheckInfoSchema during the initialize event. It remains unset when loading
	 * throws, because that method ignores the error.
	 */
	private Schema pkginfoSchema;
	
	/**
	 * Converts between pkginfo.xml and VCSPackageInfo, in both reading and writing.
	 */
	private XmlMapper mapper=new XmlMapper();
	
	/**
	 * Opened by mainRepositoryInit. packLocalRepository commits each new archive through it.
	 */
	private Git mainRepoGit;
	
	/**
	 * Blank or empty input is rejected before the pattern is tried.
	 */
	private boolean isQStringValid(String val){
		if(OTHERStringUtils.isEmpty(val)){
			return false;
		}
		return PATTERN_APTMS_QSTRING.matcher(val).matches();
	}
	
	private boolean isPackageVersionValid(String val){
		if(OTHERStringUtils.isEmpty(val)){
			return false;
		}
		return PATTERN_APTMS_VERSION.matcher(val).matches();
	}
	
	
	/**
	 * 自动更新本地仓库
	 */
	@Override
	@Scheduled(fixedDelay=10*60*1000)
	public void updateRepositories() {
		// fixedDelay starts the next run ten minutes after the previous one finishes. The query
		// returns both owned and cloned records, because it filters only on the storing host.
		for(VCSRepository repo : vcsRepositoryDao.findAll("storeServer=?", new Object[]{OTHERWebSystemInstance.hostAddress})){
			updateRepository(repo);
		}
	}

	/**
	 * Opens an existing .git directory as a JGit repository. It returns null rather than creating
	 * anything when the directory is absent.
	 */
	@Override
	public FileRepository buildFileRepository(File gitdir) throws Exception{
		if(gitdir.exists()){
			return new FileRepositoryBuilder().setGitDir(gitdir).readEnvironment().findGitDir().build();
		}else{
			return null;
		}
	}
	
	/**
	 * True when the working directory named by the record's path is gone. Callers then clone the
	 * repository again into a fresh directory.
	 */
	private boolean requireRepositoryFix(VCSRepository repository){
		if(!getRepoDirectoryFromPath(repository.getPath()).exists()){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public VCSRepository getRepositoryFromServer(String server,String repo) throws VCSException{
		OTHERWebSystemInstance.log("try to get repository ["+repo+"] from server: "+server);
		// Asking this host for its own repository never clones. It returns getLocalRepository's
		// result, which can be null.
		if(server.equals(OTHERWebSystemInstance.hostAddress)){
			return getLocalRepository(repo);
		}else{
			OTHERWebServerInfo rinfo=otherWebSystem.getLocalServerInfoByHostUrl(server);
			//指定服务器在本服务器不存在
			if(rinfo==null){
				throw new VCSException("SERVER_NOT_FOUND");
			}
			
			// A clone is identified by the triple of origin server, storing host and name, so the
			// same name from two servers gives two records.
			VCSRepository vrepo=vcsRepositoryDao.findOne("originalServer=? and storeServer=? and name=?", server,OTHERWebSystemInstance.hostAddress,repo);
			if(vrepo==null||requireRepositoryFix(vrepo)){
				//不存在需要克隆
				String path=getPathAndCreateDirectory(repo,server);
				File repodir=getRepoDirectoryFromPath(path);
				// getPathAndCreateDirectory has just created this directory, so it normally
				// exists. It is removed together with any leftovers so the clone starts from a
				// non-existent target.
				if(repodir.exists()){
					try{
						FileUtils.deleteDirectory(repodir);
					}catch(IOException ex){
						OTHERWebSystemInstance.log(ex);
						throw new VCSException("REPOSITORY_CLONE_ERROR:"+ex.getMessage());
					}
				}
				
				try{
					// The remote URL is the origin's HTTP host URL plus "/gateway/vcs/<name>.git".
					Git.cloneRepository().setURI(rinfo.getHTTPHostURL()+"/gateway/vcs/"+repo+".git").setDirectory(repodir).call();
				}catch(Exception ex){
					OTHERWebSystemInstance.log(ex);
					throw new VCSException("REPOSITORY_CLONE_ERROR:"+ex.getMessage());
				}
				// a record whose directory is gone is cloned again and kept, not stored twice
				boolean stored=vrepo!=null;
				if(!stored){
					vrepo=new VCSRepository();
				}
				// The version counter and timestamp are reset on both new records and re-cloned
				// existing ones.
				vrepo.setCversion(0);
				vrepo.setLastupdate(new Date());
				vrepo.setName(repo);
				vrepo.setStoreServer(OTHERWebSystemInstance.hostAddress);
				vrepo.setOriginalServer(server);
				vrepo.setPath(path);
				//非Servlet环境临时添加，不添加到库
				if(sc!=null&&!stored){
					vcsRepositoryDao.addObject(vrepo);
				}
			}
			
			//优先将数据库信息返回
			try{
				// This step runs on every successful call to a remote server, including when no
				// clone was needed. The event carries the count returned by
				// countFileUnderDirectory for the work tree rather than a change count. The opened
				// repository is attached to the record before it is returned.
				FileRepository frepo=buildFileRepository(getGitDirectory(vrepo));
				
				VCSRepositoryUpdateEvent e=new VCSRepositoryUpdateEvent(vrepo,OTHERFileUtils.countFileUnderDirectory(frepo.getWorkTree(), "/.git"));
				ac.publishEvent(e);
				vrepo.setFrepo(frepo);
				return vrepo;
			}catch(Exception ex){
				OTHERWebSystemInstance.log(ex);
				throw new VCSException("REPOSITORY_BUILD_ERROR:"+ex.getMessage());
			}
		}
	}
	
	/**
	 * Builds a header line with the repository name and current timestamp, followed by "files:"
	 * and one path per line when the set is not empty. With "demo" and {"a.txt"} it yields
	 * "Repository [demo] update at <time>\nfiles:\na.txt\n".
	 */
	private String generateCommitComment(String reponame,Set<String> files){
		StringBuilder sb=new StringBuilder();
		sb.append("Repository [").append(reponame).append("] update at ").append(OTHERStringUtils.getDefaultTimestampDisplay(new Date()));
		if(!files.isEmpty()){
			sb.append("\n").append("files:").append("\n");
			for(String f : files){
				sb.append(f).append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns the number of paths committed, or 0 for a null Git or a clean status. Status is read
	 * once, so both commits work from the same snapshot. Example: two modified files and one
	 * untracked file produce two commits and a return value of 3.
	 */
	@Override
	public int commitGitRepository(Git git,String reponame) throws Exception{
		if(git!=null){
			Status gitstatus=git.status().call();
			if(!gitstatus.isClean()){
				// setAll commits the edited and deleted files too, not only the staged ones
				Set<String> committed=new HashSet<String>(gitstatus.getChanged());
				// The HashSet counts a path only once even if it appears in several status
				// categories.
				committed.addAll(gitstatus.getModified());
				committed.addAll(gitstatus.getMissing());
				committed.addAll(gitstatus.getAdded());
				committed.addAll(gitstatus.getRemoved());
				git.commit().setAuthor(OTHERWebSystemInstance.hostAddress,otherWebSystem.getAdminMailAddress())
				.setAll(true).setCommitter(OTHERWebSystemInstance.hostAddress,otherWebSystem.getAdminMailAddress())
				.setMessage(generateCommitComment(reponame,committed))
				.call();
				
				// setAll does not pick up untracked files, so each one is added by pattern and
				// they go into a second commit with their own message.
				Set<String> untracked=gitstatus.getUntracked();
				if(!untracked.isEmpty()){
					for(String untrackedFile : untracked){
						git.add().addFilepattern(untrackedFile).call();
					}
					git.commit().setAuthor(OTHERWebSystemInstance.hostAddress,otherWebSystem.getAdminMailAddress())
					.setAll(true).setCommitter(OTHERWebSystemInstance.hostAddress,otherWebSystem.getAdminMailAddress())
					.setMessage(generateCommitComment(reponame,gitstatus.getUntracked()))
					.call();
					
					return committed.size()+gitstatus.getUntracked().size();
				}else{
					return committed.size();
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Never throws. A null record, a missing .git folder or any exception yields 0, and exceptions
	 * are logged. Repositories this host originated are committed; others are pulled from their
	 * origin.
	 */
	@Override
	public int updateRepository(VCSRepository repo) {
		if(repo==null){
			return 0;
		}
		try{
			File gitdir=getGitDirectory(repo);
			//如果没有.git目录则无更新意义
			if(gitdir==null||!gitdir.exists()){
				return 0;
			}
			FileRepository frepo=new FileRepositoryBuilder().setGitDir(gitdir).readEnvironment().findGitDir().build();
			Git git=new Git(frepo);
			
			if(repo.getOriginalServer().equals(OTHERWebSystemInstance.hostAddress)){
				//视为本地仓库:Commit
				int changedSize=commitGitRepository(git,repo.getName());
				//更新版本
				doUpdateGitServerInfo(repo);
				if(changedSize>0){
					//有改动则发布更新事件
					VCSRepositoryUpdateEvent e=new VCSRepositoryUpdateEvent(repo,changedSize);
					ac.publishEvent(e);
				}
				return changedSize;
			}else{
				if(requireRepositoryFix(repo)){
					//无需更新走fix逻辑
					getRepositoryFromServer(repo.getOriginalServer(),repo.getName());
					return 0;
				}
				//视为克隆仓库:Pull
				PullResult pullResult=git.pull().call();
				// Counts the tracking refs moved by the fetch, not commits or files. A pull that
				// advances only origin/master returns 1.
				int updated=pullResult.getFetchResult().getTrackingRefUpdates().size();
				
				if(updated>0){
					VCSRepositoryUpdateEvent e=new VCSRepositoryUpdateEvent(repo,updated);
					ac.publishEvent(e);
				}
				
				return updated;
			}
		}catch(Exception ex){
			OTHERWebSystemInstance.log(ex);
			return 0;
		}
	}
	
	/**
	 * 新仓库需要使用新的路径
	 * @param name
	 * @param server
	 * @return
	 */
	public String getPathAndCreateDirectory(String name,String server){
		// Both names pass through getEncryptedString and form two folder levels, server then
		// repository. The returned string is what getRepoDirectoryFromPath later resolves.
		String serverdir=OTHERStringUtils.getEncryptedString(server);
		String repodir=OTHERStringUtils.getEncryptedString(name);
		if(sc==null){
			//非Servlet环境，返回临时目录
			File fdir=new File(System.getProperty("java.io.tmpdir")+File.separator+serverdir+File.separator+repodir);
			fdir.mkdirs();
			return "tmp://"+serverdir+"/"+repodir;
		}else{
			File fdir=new File(sc.getRealPath(localvcsDirectoryPathPrefix+"/"+serverdir+"/"+repodir));
			fdir.mkdirs();
			return "web://"+serverdir+"/"+repodir;
		}
	}
	
	/**
	 * Writes info/refs as one "<object id>\t<full ref name>\n" line per ref, the layout git's
	 * update-server-info produces. The file is overwritten on each call. It returns the opened
	 * repository, or null when the .git folder is missing.
	 */
	@Override
	public FileRepository updateGitServerInfo(File gitdir) throws Exception{
		if(gitdir.exists()){
			// The info directory is created when it is not already present.
			File infodir=OTHERFileUtils.getFileUnderDirectory(gitdir, "info");
			if(infodir==null){
				infodir=new File(gitdir.getPath()+File.separator+"info");
				infodir.mkdir();
			}
			File reffile=new File(infodir.getPath()+File.separator+"refs");
			FileRepository frepo=new FileRepositoryBuilder().setGitDir(gitdir).readEnvironment().findGitDir().build();
			OutputStreamWriter os=new OutputStreamWriter(new FileOutputStream(reffile));
			// An empty prefix asks the ref database for all refs, keyed by full name.
			Map<String, Ref> refs=frepo.getRefDatabase().getRefs("");
			for(Map.Entry<String, Ref> refe : refs.entrySet()){
				// HEAD is skipped, so only named refs are listed.
				if(!refe.getKey().equals("HEAD")){
					os.write(refe.getValue().getObjectId().name()+"\t"+refe.getKey()+"\n");
				}
			}
			os.close();
			return frepo;
		}
		return null;
	}
	
	/**
	 * 执行更新服务器信息
	 * @param repo
	 * @throws Exception
	 */
	private void doUpdateGitServerInfo(VCSRepository repo) throws Exception{
		// Rewrites info/refs and replaces the record's attached repository with the freshly opened
		// one.
		File gitdir=getGitDirectory(repo);
		FileRepository frepo=updateGitServerInfo(gitdir);
		repo.setFrepo(frepo);
	}
	
	/**
	 * 返回.git目录
	 * @param repo
	 * @return
	 */
	private File getGitDirectory(VCSRepository repo){
		return OTHERFileUtils.getFileUnderDirectory(getRepoDirectory(repo), ".git");
	}
	
	@Override
	public File getFileFromRepository(VCSRepository repo, String path) {
		if(repo==null) return null;
		
		if(!path.startsWith("/")){
			path="/"+path;
		}
		
		File repodir=null;
		if(repo.getPath().startsWith("web://")){
			//web环境，仓库在web目录
			repodir=new File(sc.getRealPath(localvcsDirectoryPathPrefix+repo.getPath().replace("web://", "/")+path));
		}else if(repo.getPath().startsWith("tmp://")){
			//临时环境，仓库在系统临时目录（一般为环境不足时采用）
			repodir=new File(System.getProperty("java.io.tmpdir")+repo.getPath().replace("tmp://", "/").replace("/", File.separator)+path.replace("/", File.separator));
		}
		// Paths that resolve outside the repository directory, such as "../other", give null. An
		// unknown path prefix also gives null.
		if(repodir!=null&&!isInsideDirectory(getRepoDirectory(repo),repodir)){
			return null;
		}
		return repodir;
	}
	
	/**
	 * Compares canonical paths, which resolves ".." and symbolic links, and returns false on
	 * IOException. Appending the separator keeps "/repo2" from counting as inside "/repo".
	 */
	private boolean isInsideDirectory(File base,File file){
		if(base==null){
			return false;
		}
		try{
			String basePath=base.getCanonicalPath();
			String filePath=file.getCanonicalPath();
			return filePath.equals(basePath)||filePath.startsWith(basePath.endsWith(File.separator)?basePath:basePath+File.separator);
		}catch(IOException ex){
			return false;
		}
	}
	
	/**
	 * 返回仓库的主目录
	 * @param repo
	 * @return
	 */
	private File getRepoDirectory(VCSRepository repo){
		return getRepoDirectoryFromPath(repo.getPath());
	}
	
	private File getRepoDirectoryFromPath(String path){
		File repodir=null;
		if(path.startsWith("web://")){
			//web环境，仓库在web目录
			repodir=new File(sc.getRealPath(localvcsDirectoryPathPrefix+path.replace("web://", "/")));
		}else if(path.startsWith("tmp://")){
			//临时环境，仓库在系统临时目录（一般为环境不足时采用）
			repodir=new File(System.getProperty("java.io.tmpdir")+path.replace("tmp://", "/").replace("/", File.separator));
		}
		return repodir;
	}
	
	/**
	 * 创建仓库
	 * @param repo
	 * @throws VCSException
	 */
	private void createGitRepository(VCSRepository repo) throws VCSException{
		// The directory must already exist and be readable and writable. Git is initialised only
		// when the directory is empty; a non-empty one is used as it is before info/refs is
		// written.
		File repodir=getRepoDirectory(repo);
		
		if(repodir.exists()&&repodir.isDirectory()&&repodir.canWrite()&&repodir.canRead()){
			if(repodir.listFiles().length==0){
				try {
					Git.init().setDirectory(repodir).call();
				} catch (Exception ex) {
					throw new VCSException(ex.getCause());
				}
			}
			try {
				doUpdateGitServerInfo(repo);
			} catch (Exception ex) {
				throw new VCSException(ex.getCause());
			}
		}else{
			throw new VCSException("VCDIR_NOT_EXISTS");
		}
	}
	
	/**
	 * 初始化CheckInfo检查模块
	 */
	private void initCheckInfoSchema(){
		try {
			// Loads the package-info XSD from /WEB-INF/xsd. Any failure is ignored and leaves the
			// schema unset.
			factory=SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			pkginfoSchema=factory.newSchema(new File(sc.getRealPath("/WEB-INF/xsd/aptms_pkginfo.xsd")));
		} catch (Exception ex) {
		}
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public VCSRepository createLocalRepository(String name) throws VCSException{
		// Rejects a name this host already both stores and originates. Clones of the same name
		// from other servers do not count.
		if(vcsRepositoryDao.count("name=? and storeServer=? and originalServer=?", name,OTHERWebSystemInstance.hostAddress,OTHERWebSystemInstance.hostAddress)!=0){
			throw new VCSException("ALREADY_EXISTS");
		}
		VCSRepository vrepo=new VCSRepository();
		vrepo.setCversion(0);
		vrepo.setLastupdate(new Date());
		vrepo.setName(name);
		vrepo.setStoreServer(OTHERWebSystemInstance.hostAddress);
		vrepo.setOriginalServer(OTHERWebSystemInstance.hostAddress);
		vrepo.setPath(getPathAndCreateDirectory(name,OTHERWebSystemInstance.hostAddress));
		//非Servlet环境临时添加，不添加到库
		if(sc!=null){
			// The record is saved before git init, so a failing init throws after the insert
			// inside the same transaction.
			vcsRepositoryDao.addObject(vrepo);
		}
		//创建仓库
		createGitRepository(vrepo);
		return vrepo;
	}

	@Override
	public void setServletContext(ServletContext sc) {
		this.sc=sc;
	}

	@Override
	public void onApplicationEvent(OTHERWebSystemInitializeEvent e) {
		// Work is done only with a servlet context. A failure in main-repository setup is logged
		// and does not stop the schema from loading.
		if(sc!=null){
			File fdir=new File(sc.getRealPath(localvcsDirectoryPathPrefix));
			if(!fdir.exists()){
				fdir.mkdirs();
			}
			try {
				mainRepositoryInit();
			} catch (Exception ex) {
				OTHERWebSystemInstance.log(ex);
			}
			initCheckInfoSchema();
		}
	}
	
	/**
	 * 初始化系统的主package库
	 * @throws Exception
	 */
	private void mainRepositoryInit() throws Exception{
		//check if the main repo exists
		File rfile=new File(sc.getRealPath(mainRepoDirectoryPath));
		// Creates the main repository directory if needed and initialises git only when .git is
		// absent. It then commits whatever files are present under the label "main_repository" and
		// writes info/refs.
		if(!rfile.exists()){
			//repo not exists,create a new repo dir for the main repo
			rfile.mkdirs();
		}
		//check if .git ready
		File rgitfile=new File(sc.getRealPath(mainRepoDirectoryPath+"/.git"));
		if(!rgitfile.exists()){
			Git.init().setDirectory(rfile).call();
		}
		FileRepository frepo=buildFileRepository(rgitfile);
		mainRepoGit=new Git(frepo);
		//first commit
		commitGitRepository(mainRepoGit,"main_repository");
		//update info
		updateGitServerInfo(rgitfile);
	}
	
	@Override
	public VCSPackageInfo packLocalRepository(String srepo) throws VCSException {
		// Steps run in order: find the local record, require pkginfo.xml, validate it against the
		// schema, read it, zip the working tree into the main repository, commit there, and
		// refresh its refs.
		VCSRepository repo=getLocalRepository(srepo);
		if(repo!=null){
			//first check pkg info
			File repodir=getRepoDirectory(repo);
			File pinfofile=OTHERFileUtils.getFileUnderDirectory(repodir, "pkginfo.xml");
			if(pinfofile==null||!pinfofile.exists()){
				throw new VCSException("PACKAGE_INFO_NOT_FOUND");
			}
			//then confirm pkg info schema
			Validator newValidator=pkginfoSchema.newValidator();
			try {
				newValidator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				newValidator.validate(new StreamSource(pinfofile));
			} catch (Exception ex) {
				throw new VCSException("PACKAGE_INFO_SCHEMA_ERROR:"+ex.getMessage());
			}
			try {
				VCSPackageInfo pinfo=mapper.readValue(pinfofile,VCSPackageInfo.class);
				//打包包到mainRepo
				File pdirInMainRepo=new File(sc.getRealPath(mainRepoDirectoryPath+"/"+repo.getName()));
				if(!pdirInMainRepo.exists()){
					pdirInMainRepo.mkdirs();
				}
				
				// The archive is named "<name>-<version>.opk" inside the repository's subfolder.
				// For name "demo" and version "1.2" it becomes main_repo/demo/demo-1.2.opk.
				File packzipfile=OTHERFileUtils.getFileDescriptionUnderDirectory(pdirInMainRepo, repo.getName()+"-"+pinfo.getVersion()+".opk");
				boolean newversion=false;
				if(!packzipfile.exists()){
					newversion=true;
				}
				
				try {
					// The working directory is zipped under the repository name, with
					// "<name>/.git" passed in the string array. An archive with the same version
					// is zipped again rather than skipped.
					OTHERZipUtils.zip(packzipfile, repodir, repo.getName(), true, new String[]{repo.getName()+"/.git"});
				} catch (IOException ex) {
					throw new VCSException("PACKAGE_PACK_ERROR:"+ex.getMessage());
				}
				// The commit label is "<name>-<version>", which generateCommitComment puts in the
				// header line.
				commitGitRepository(mainRepoGit,repo.getName()+"-"+pinfo.getVersion());
				// the main repository took the commit, so its refs are the ones served anew
				updateGitServerInfo(mainRepoGit.getRepository().getDirectory());
				return pinfo;
			} catch (Exception ex) {
				throw new VCSException("REPOSITORY_PACK_ERROR:"+ex.getMessage());
			}
		}else{
			throw new VCSException("REPOSITORY_NOT_FOUND");
		}
	}
	
	/**
	 * 返回指定本地仓库
	 * @param name
	 * @return
	 */
	@Override
	public VCSRepository getLocalRepository(String name){
		// Matches on name and storing host only, so a cloned record with the same name can be
		// returned. The result is null when no record exists or its git folder cannot be opened.
		VCSRepository repo=vcsRepositoryDao.findOne("name=? and storeServer=?", name,OTHERWebSystemInstance.hostAddress);
		if(repo==null){
			return null;
		}else{
			try {
				repo.setFrepo(new FileRepositoryBuilder().setGitDir(getGitDirectory(repo)).readEnvironment().findGitDir().build());
				return repo;
			} catch (Exception ex) {
				OTHERWebSystemInstance.log(ex);
				return null;
			}
		}
	}

	@Override
	public VCSPackageInfo updateLocalRepositoryPackageInfo(String srepo,
			String version, List<String> depend) throws VCSException {
		VCSRepository repo=getLocalRepository(srepo);
		if(repo!=null){
			//check version and dependency strings
			if(!isPackageVersionValid(version)){
				throw new VCSException("PACKAGE_VERSION_ERROR");
			}
			for(String dp : depend){
				if(!isQStringValid(dp)){
					throw new VCSException("PACKAGE_DEPEND_STRING_ERROR:"+dp);
				}
			}
			//All Ready
			File repodir=getRepoDirectory(repo);
			VCSPackageInfo vpkinfo=new VCSPackageInfo();
			vpkinfo.setName(repo.getName());
			vpkinfo.setVersion(version);
			vpkinfo.setDeplist(depend);
			File pinfofile=OTHERFileUtils.getFileDescriptionUnderDirectory(repodir, "pkginfo.xml");
			try{
				// Overwrites pkginfo.xml with the name taken from the record, not from the caller.
				mapper.writeValue(pinfofile, vpkinfo);
				return vpkinfo;
			}catch(Exception ex){
				throw new VCSException("PACKAGE_INFO_WRITE_ERROR:"+ex.getMessage());
			}
		}else{
			throw new VCSException("REPOSITORY_NOT_FOUND");
		}
	}

	@Override
	public String getWebRepositoryFilePath(VCSRepository repo, String path) {
		if(repo.getPath().startsWith("web://")){
			return localvcsDirectoryPathPrefix+repo.getPath().replace("web://", "/")+"/"+path;
		}else{
			return null;
		}
	}

	@Override
	public File addFileToLocalRepository(String repo, String file,String path) {
		// The source is a web-root-relative path resolved through the servlet context.
		// updateRepository then commits the copy and refreshes info/refs.
		System.out.println("add file:["+file+"] to repo:["+repo+"] with path:["+path+"]");
		VCSRepository repository=getLocalRepository(repo);
		File repositoryFile=addFileToRepository(repository,new File(sc.getRealPath(file)),path);
		updateRepository(repository);
		return repositoryFile;
	}

	@Override
	public void removeFileFromLocalRepository(String repo, String path) {
		System.out.println("remove file:["+path+"] from repo");
		VCSRepository repository=getLocalRepository(repo);
		// git rm stages the removal. The next updateRepository on a repository owned by this host
		// commits it.
		removeFileFromRepository(repository, path);
		//暂不commit
	}
	
	@Override
	public void removeFileFromRepository(VCSRepository repo,String path){
		// Any path containing ".git" is ignored, including "docs/.gitignore".
		if(path.contains(".git")){
			return;
		}
		File rmfile=getFileFromRepository(repo, path);
		if(rmfile==null){
			return;
		}
		Git git=new Git(repo.getFrepo());
		try{
			git.rm().addFilepattern(path).call();
			if(rmfile.isDirectory()){
				FileUtils.deleteDirectory(rmfile);
			}else{
				rmfile.delete();
			}
		}catch(Exception ex){
		}
	}

	@Override
	public File addFileToRepository(VCSRepository repo, File file, String path) {
		// Needs a record with an opened repository, such as one from getLocalRepository. path
		// names the target directory inside the repository, which is created when missing.
		if(repo==null||repo.getFrepo()==null||file==null||!file.exists()){
			OTHERWebSystemInstance.log("add file to repo failed");
			return null;
		}
			
		if(!path.startsWith("/")){
			path="/"+path;
		}
		File dirfile=getFileFromRepository(repo, path);
		if(dirfile==null){
			OTHERWebSystemInstance.log("add file to repo failed");
			return null;
		}
		if(!dirfile.exists()){
			if(!dirfile.mkdirs()){
				OTHERWebSystemInstance.log("add file to repo failed");
				return null;
			}
		}
		try{
			if(file.isDirectory()){
				FileUtils.copyDirectoryToDirectory(file, dirfile);
			}else{
				FileUtils.copyFileToDirectory(file, dirfile,true);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// The returned File is built from the target directory and source name, not from the
		// copy's outcome.
		return OTHERFileUtils.getFileDescriptionUnderDirectory(dirfile, file.getName());
	}

	@Override
	public int updateLocalRepository(String repo) {
		// An unknown name gives a null record, which updateRepository turns into 0.
		return updateRepository(getLocalRepository(repo));
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.ac=applicationContext;
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public VCSRepository getRepositoryFromRootServer(String repo)
			throws VCSException {
		// The root server serves its own copy. Every other server clones from the root host or
		// refreshes its clone.
		if(otherWebSystem.isRootServer()){
			return getLocalRepository(repo);
		}
		return getRepositoryFromServer(otherWebSystem.getRootHostAddress(), repo);
	}

	@Override
	public VCSRepository getRemoteRepository(String server, String name) {
		// Only looks up an existing clone and never clones. It returns null when the git folder
		// cannot be opened.
		VCSRepository repo=vcsRepositoryDao.findOne("name=? and originalServer = ? and storeServer = ?", name,server,OTHERWebSystemInstance.hostAddress);
		try {
			repo.setFrepo(new FileRepositoryBuilder().setGitDir(getGitDirectory(repo)).readEnvironment().findGitDir().build());
			return repo;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * 初始化一个指定项目
	 */
	@Override
	public Git initGitRepository(File repositoryDirectory,String comment) throws Exception{
		//check if .git ready
		File rgitfile=OTHERFileUtils.getFileDescriptionUnderDirectory(repositoryDirectory, ".git");
		// Repeats mainRepositoryInit's steps for any directory: init when .git is missing, commit
		// the current files with comment as the label, and write info/refs.
		if(!rgitfile.exists()){
			Git.init().setDirectory(repositoryDirectory).call();
		}
		
		FileRepository frepo=buildFileRepository(rgitfile);
		Git theGit=new Git(frepo);
		//first commit
		commitGitRepository(theGit,comment);
		//update info
		updateGitServerInfo(rgitfile);
		return theGit;
	}
}
