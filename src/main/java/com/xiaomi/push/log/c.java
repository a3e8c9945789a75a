package com.xiaomi.push.log;

import java.io.File;
import java.util.Date;

/**
 * 将指定时间段的日志打包成文件,并加入上传队列
 */
class c extends b.b_2 {
	// 打包生成的日志文件
	File logFile;
	final b owner;
	final int limit;
	// 开始日期
	final Date startDate;
	// 结束日期
	final Date endDate;
	final String title;
	final String description;
	final boolean upload;

	// 构造函数
	c(b owner, int limit, Date startDate, Date endDate, String title, String description,
			boolean upload) {
		owner.super();
		this.owner = owner;
		this.limit = limit;
		this.startDate = startDate;
		this.endDate = endDate;
		this.title = title;
		this.description = description;
		this.upload = upload;
	}

	// 在外部存储的 .logcache 目录中打包日志
	@Override
	public void b() {
		// When this check fails, logFile stays null and c() queues no upload.
		if (com.xiaomi.channel.commonutils.file.c.d()) {
			try {
				File logDir = new File(owner.context.getExternalFilesDir(null) + "/.logcache");
				logDir.mkdirs();
				// The mkdirs result is not checked; the isDirectory check below holds for both a new and an
				// already existing directory.
				if (logDir.isDirectory()) {
					a_2 packer = new a_2();
					packer.a(limit);
					logFile = packer.a(owner.context, startDate, endDate, logDir);
				}
			} catch (NullPointerException e) {
				// 忽略,不生成日志文件
			}
		}
	}

	// 文件存在时加入上传队列
	@Override
	public void c() {
		// Queues only a file that was produced and still exists; the call below runs either way.
		if (logFile != null && logFile.exists()) {
			owner.a.add(owner.new c(title, description, logFile, upload));
		}
		b.scheduleQueue(owner, 0L);
	}
}
