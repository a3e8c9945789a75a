package com.xiaomi.push.log;

import java.io.File;
import java.util.Date;

/**
 * 将指定时间段的日志打包成文件,并加入上传队列
 */
class c extends b.b_2 {
	// 打包生成的日志文件
	File a;
	final b h;
	final int b_4;
	// 开始日期
	final Date c_3;
	// 结束日期
	final Date d;
	final String e;
	final String f;
	final boolean g;

	// 构造函数
	c(b owner, int limit, Date startDate, Date endDate, String title, String description,
			boolean upload) {
		owner.super();
		this.h = owner;
		this.b_4 = limit;
		this.c_3 = startDate;
		this.d = endDate;
		this.e = title;
		this.f = description;
		this.g = upload;
	}

	// 在外部存储的 .logcache 目录中打包日志
	@Override
	public void b() {
		// When this check fails, a stays null and c() queues no upload.
		if (com.xiaomi.channel.commonutils.file.c.d()) {
			try {
				File logDir = new File(h.b_4.getExternalFilesDir(null) + "/.logcache");
				logDir.mkdirs();
				// The mkdirs result is not checked; this test covers both a new and an already
				// existing directory.
				if (logDir.isDirectory()) {
					a_2 packer = new a_2();
					packer.a(b_4);
					a = packer.a(h.b_4, c_3, d, logDir);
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
		if (a != null && a.exists()) {
			h.a.add(h.new c(e, f, a, g));
		}
		b.access$13700(h, 0L);
	}
}
