package com.adobe.drive.data.persistence.internal;

import com.adobe.drive.data.model.asset.IModelObject;
import com.adobe.drive.data.persistence.api.IPersistenceService;
import com.adobe.drive.data.persistence.api.IQuery;
import com.adobe.drive.data.persistence.api.ISession;
import com.adobe.drive.data.persistence.api.IUnitOfWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the missing persistence library: keeps the committed objects in memory, per simple
 * class name, in the order they were committed.
 */
public class InMemoryPersistenceService implements IPersistenceService {

	private final Map<String, List<IModelObject>> objects = new HashMap<String, List<IModelObject>>();

	@Override
	public ISession createSession() {
		return new ISession() {

			@Override
			public IUnitOfWork acquireUnitOfWork() {
				return new UnitOfWork();
			}

			@Override
			public IQuery getNamedQuery(String name) {
				int dot = name.lastIndexOf('.');
				final String type = name.substring(0, dot);
				final boolean latest = "findLatest".equals(name.substring(dot + 1));
				if (!latest && !"findAll".equals(name.substring(dot + 1))) {
					throw new IllegalArgumentException("Unknown query: " + name);
				}
				return new IQuery() {

					@Override
					public IModelObject get() {
						List<IModelObject> result = list();
						return result.isEmpty() ? null : result.get(result.size() - 1);
					}

					@Override
					public List<IModelObject> list() {
						synchronized (objects) {
							List<IModelObject> stored = objects.get(type);
							List<IModelObject> result = stored == null ? new ArrayList<IModelObject>()
									: new ArrayList<IModelObject>(stored);
							if (latest && result.size() > 1) {
								result = result.subList(result.size() - 1, result.size());
							}
							return result;
						}
					}
				};
			}

			@Override
			public void release() {
			}
		};
	}

	private class UnitOfWork implements IUnitOfWork {

		private final List<IModelObject> stored = new ArrayList<IModelObject>();
		private final List<IModelObject> deleted = new ArrayList<IModelObject>();

		@Override
		public void store(IModelObject object) {
			stored.add(object);
		}

		@Override
		public void deleteObject(IModelObject object) {
			deleted.add(object);
		}

		@Override
		public void commit() {
			synchronized (objects) {
				for (IModelObject object : deleted) {
					List<IModelObject> list = objects.get(object.getClass().getSimpleName());
					if (list != null) {
						list.remove(object);
					}
				}
				for (IModelObject object : stored) {
					List<IModelObject> list = objects.computeIfAbsent(object.getClass().getSimpleName(),
							k -> new ArrayList<IModelObject>());
					list.remove(object);
					list.add(object);
				}
			}
			stored.clear();
			deleted.clear();
		}
	}
}
